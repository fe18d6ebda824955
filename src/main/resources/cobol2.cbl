       01  WS-COMMUTER-RECORD.
           05  WS-COMMUTER-KEY.
               10  COMMUTER-SHIFT          PIC X.
               10  COMMUTER-HOME-CODE      PIC X(3).
               10  COMMUTER-WORK-CODE      PIC X(3).
               10  COMMUTER-ZIPCODE        PIC 9(5).
               10  COMMUTER-NAME           PIC X(30).
           05  WS-COMMUTER-ADDRESS.
               10  COMMUTER-STREET         PIC X(30).
               10  COMMUTER-CITY           PIC X(20).
               10  COMMUTER-STATE          PIC XX.
           05  COMMUTER-PHONE              PIC 9(10).
           05  COMMUTER-STATUS             PIC X.
               88  COMMUTER-ACTIVE         VALUE 'A'.
               88  COMMUTER-RETIRED        VALUE 'R'.
           05  COMMUTER-SINCE              PIC 9(8) COMP-3.
