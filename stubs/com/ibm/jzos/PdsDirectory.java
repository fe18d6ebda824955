package com.ibm.jzos;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for JZOS {@code PdsDirectory}, the member directory of a partitioned data set, named as
 * a data set or a DD: here the files of the data set's folder (see {@link LocalDataSets}), in name
 * order.
 */
public class PdsDirectory {

    private final List<MemberInfo> members = new ArrayList<>();

    public PdsDirectory(String name) throws IOException {
        LocalDataSets.Name n = LocalDataSets.resolve(name);
        File[] files = n.file.listFiles();
        if (n.member || files == null) {
            throw LocalDataSets.zfileError(n.actual + " is not a partitioned data set", LocalDataSets.OP_OPEN, 0);
        }
        Arrays.sort(files);
        for (File f : files) {
            if (f.isFile() && LocalDataSets.isVisible(f)) {
                members.add(new MemberInfo(f.getName()));
            }
        }
    }

    public Iterator iterator() {
        return members.iterator();
    }

    public void close() throws IOException {
        members.clear();
    }

    /** One member of the directory. */
    public static class MemberInfo {

        private final String name;

        MemberInfo(String name) {
            this.name = name;
        }

        /** The member name, without padding. */
        public String getName() {
            return name;
        }
    }
}
