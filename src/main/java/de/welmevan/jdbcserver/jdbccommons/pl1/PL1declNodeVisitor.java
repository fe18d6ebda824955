/*
 * Walks the parse tree of PL1 declaration statements and builds a tree of Section and Field items,
 * collecting the level-1 roots in levelOneItemList. visitDeclList reads each declaration item's
 * level number and attributes, decides between field and section, and uses a local
 * SectionLevelStack of open sections to find each item's parent: a deeper level attaches to the
 * top section, while an equal or shallower level pops sections first. Fields take type, storage
 * length, display length and scale from visitNumericAttr or visitStringAttr, plus a byte boundary
 * from getAlignment; sections are pushed so later items can nest in them. Length and bound
 * expressions are folded by the visitExpr family into an Integer, a Double or, when an identifier
 * takes part, a text expression. Popping a section marked for UNION or CELL makes its later
 * children overlay the first.
 */
package de.welmevan.jdbcserver.jdbccommons.pl1;

import de.welmevan.jdbcserver.jdbccomm.struct.AbstractItem;
import de.welmevan.jdbcserver.jdbccomm.struct.Field;
import de.welmevan.jdbcserver.jdbccomm.struct.Section;
import de.welmevan.jdbcserver.jdbccommons.struct.MainframeDataTypes;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;


/**
 * Visits return Object because the results differ by rule: attribute lists, item lists, numbers or
 * text expressions.
 */
public class PL1declNodeVisitor extends PL1declBaseVisitor<Object> {

    /**
     * ALIGNED and UNALIGNED come from explicit attributes; DEFAULT means neither the item nor any
     * open ancestor set one, and getAlignment then decides by data type.
     */
    enum AlignmentState {
        ALIGNED, UNALIGNED, DEFAULT
    }

    /**
     * Stack entry that pairs an open section with its declared level, the alignment state its
     * children inherit, and a type that is either null or the UNION marker.
     */
    static class LevelElement {
        private AbstractItem  item;
        private int           level;
        private String        type;
        private AlignmentState alignmentState;

        /**
         * The type stays null here; makeSection and makeSectionWithDimensions set it afterwards
         * when UNION or CELL is present.
         */
        public LevelElement(AbstractItem item, int level, AlignmentState alState) {
            this.item = item;
            this.level = level;
            this.alignmentState = alState;
        }

        public AbstractItem getItem() {
            return item;
        }

        public void setItem(AbstractItem item) {
            this.item = item;
        }

        public int getLevel() {
            return level;
        }

        public void setLevel(int level) {
            this.level = level;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public AlignmentState getAlignmentState() {
            return alignmentState;
        }

        public void setAlignmentState(AlignmentState alState) {
            this.alignmentState = alState;
        }
    }

    /**
     * List-backed stack of open sections; stackIdx is the index of the top entry and is -1 when
     * nothing is open, and pushStack and popStack move it in step with the list.
     */
    static class SectionLevelStack<T> extends ArrayList<LevelElement> {

        int stackIdx = -1;

        public void pushStack(AbstractItem item, int level, AlignmentState al) {
            stackIdx++;
            this.add(new LevelElement(item, level, al));
        }

        public void pushStack(LevelElement elt) {
            stackIdx++;
            this.add(elt);
        }

        /**
         * Removes and returns the top entry; popping an empty stack throws instead of returning
         * null.
         */
        public LevelElement popStack() {
            LevelElement elt = null;
            if (stackIdx >= 0) {
                elt = this.remove(stackIdx);
                stackIdx--;
            } else {
                throw new RuntimeException("Stack underflow in popStack()");
            }
            return elt;
        }

        /**
         * Reads the top entry without removing it and throws when the stack is empty.
         */
        public LevelElement getCurrStackElement() {
            if (this.isEmpty()) {
                throw new RuntimeException("Stack underflow in getCurrStackElement()");
            } else {
                return get(stackIdx);
            }
        }

        public AbstractItem getCurrStackItem() {
            return getCurrStackElement().getItem();
        }

        /**
         * Returns 0 on an empty stack, so any positive level read while no section is open
         * compares as deeper.
         */
        public int getCurrItemLevel() {
            if (this.isEmpty()) return 0;
            else return getCurrStackElement().getLevel();
        }

        /**
         * Needs at least two entries, because it reads the one just below the top.
         */
        public LevelElement getPrevStackElement() {
            if (stackIdx > 0) {
                return this.get(stackIdx - 1);
            } else {
                throw new RuntimeException("Stack underflow in getPrevStackElement()");
            }
        }

        public AbstractItem getPrevStackItem() {
            return getPrevStackElement().getItem();
        }

        public int getPrevItemLevel() {
            return getPrevStackElement().getLevel();
        }

        @Override
        public boolean isEmpty() {
            // Emptiness follows stackIdx rather than the list size, and the pop loops in
            // visitDeclList stop when it reaches -1.
            return stackIdx < 0;
        }

    }

    /**
     * Root items of every declaration list this instance visits; nothing here clears it, so it
     * grows across calls.
     */
    private List<AbstractItem> levelOneItemList = new LinkedList<AbstractItem>();

    /**
     * Hands out the visitor's own list object, so changes made by a caller show up here.
     */
    public List<AbstractItem> getLevelOneItemList() {
        return this.levelOneItemList;
    }

    @Override
    public Object visitDeclStmtList(PL1declParser.DeclStmtListContext ctx) {
        // Tracing is raised to Finest for the whole walk and set back to OFF once all statements
        // are visited.
        PL1Utils.setTraceLogLevel("Finest");
        writeTraceLog("visitDeclStmtList(), child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        // Statements are visited in order, and each one gets a fresh section stack inside
        // visitDeclList, so a statement cannot continue a structure opened by an earlier one.
        for (PL1declParser.DeclStmtContext declStmt : ctx.declStmt()) {
            visitDeclStmt(declStmt);
        }

        PL1Utils.setTraceLogLevel("OFF");
        return this.getLevelOneItemList();
    }

    @Override
    public Object visitDeclStmt(PL1declParser.DeclStmtContext ctx) {
        writeTraceLog("visitDeclStmt()");
        // The result is dropped; items reach levelOneItemList or their parent sections as side
        // effects.
        visitDeclList(ctx.declList());
        return null;
    }

    //  declItem+ => declList
    @Override
    public List<AbstractItem> visitDeclList(PL1declParser.DeclListContext ctx) {
        writeTraceLog("visitDeclList(), child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        // Holds open sections only, never fields, and lives for this one declaration list.
        SectionLevelStack<LevelElement> sectionStack = new SectionLevelStack<LevelElement>();

        // declNum counts items from 1 and appears only in error messages.
        int currLevel = 0, prevLevel = 0, declNum = 0;
        AbstractItem currItem = null;

        for (PL1declParser.DeclItemContext declItem : ctx.declItem()) {

            String logMsg =
                "declItem = " + declItem.getText() + "\n" +
                "  ID = " + (declItem.ID() != null ? declItem.ID().getText() : "undefined") + ", " +
                "child ct = " + declItem.getChildCount() + ", " +
                "level number = " + (declItem.INT() != null ? declItem.INT().getText() : "undefined");
            writeTraceLog(logMsg);
            for (int n = 0; n < declItem.getChildCount(); n++) {
                writeTraceLog("    child(" + n + ")   = " + declItem.children.get(n).getText());
            }

            declNum++;

            // This is the level of the innermost open section, not of the previous declaration,
            // because fields are never pushed. Example: 1 A, 2 B (section), 3 C (field), 3 D: for
            // D, prevLevel is 2 (B), so D joins B beside C.
            prevLevel = sectionStack.getCurrItemLevel();        // 0, if stack empty
            // A declaration without a level number counts as level 1 and so starts a new root.
            currLevel = declItem.INT() != null ? Integer.parseInt(declItem.INT().getText()) : 1;

            List<Object> dimensions = new ArrayList<Object>();
            boolean isField = true;

            // check is the declaration item a field or a section:
            // a field only if it has a type attribute and every other data attribute is ALIGNED or UNALIGNED
            if (declItem.attrList() == null) {
                isField = false;
            } else if (declItem.attrList().dataAttr().isEmpty()) {
                isField = false;
            } else if (declItem.dimAttr() != null && declItem.dimAttr().DIMACROSS() != null) {
                isField = false;
            } else {
                // Starts false and becomes true only after a non-alignment attribute of one of the
                // five listed kinds is seen. FIXED BIN(15) ALIGNED gives true; a list holding only
                // ALIGNED stays false; any other kind of attribute forces false and ends the loop.
                isField = false;
                for (PL1declParser.DataAttrContext da : declItem.attrList().dataAttr()) {
                    if (da.litDataAttr() != null && (da.litDataAttr().ALIGNED() != null || da.litDataAttr().UNALIGNED() != null)) {
                        continue;
                    }
                    if (da.numericAttr() == null &&
                        da.stringAttr()  == null &&
                        da.pictAttr()    == null &&
                        da.areaAttr()    == null &&
                        da.initAttr()    == null) {
                        isField = false;
                        break;
                    }
                    isField = true;
                }
            }

            // compute field dimensions, if any
            if (declItem.dimAttr() != null) {
                // A dimension attribute written on the item itself wins; otherwise only the first
                // DIMENSION attribute in the list is used.
                dimensions = processDimensions(declItem.dimAttr());
            } else if (declItem.attrList() != null && declItem.attrList().DIMENSION().size() > 0) {
                dimensions = processDimensions(declItem.attrList().dimAttr(0));
            }


            // A level-1 item closes every open section, which runs the UNION overlay on each of
            // them, and then becomes a new root.
            if (currLevel == 1) {

                writeTraceLog("currLevel == 1");

                // empty the stack
                while (!sectionStack.isEmpty()) {
                    removeSectionStackElement(sectionStack);
                }

                writeTraceLog("isField == " + isField);
                if (isField) {
                    if (dimensions.isEmpty()) {
                        // The make methods take the stack top as parent, so the stack emptied
                        // above gives the new item no parent.
                        currItem = makeField(declItem, sectionStack);
                    } else {
                        currItem = makeFieldWithDimensions(declItem, dimensions, sectionStack);
                    }
                } else {
                    if (dimensions.isEmpty()) {
                        currItem = makeSection(declItem, sectionStack);
                    } else {
                        currItem = makeSectionWithDimensions(declItem, dimensions, sectionStack);
                    }
                }

                // and add the new item on the root level
                levelOneItemList.add(currItem);

            } else { // if current level > 1

                // the section stack is empty if items with a level higher than 1 appear first
                if (sectionStack.isEmpty()) {
                    // A non-root item needs an open section; a level-2 item at the start of a
                    // list, or after a level-1 field (fields are not pushed), ends up here.
                    String msg = "Read level " + currLevel + " item " + declItem.ID().getText() + ", but no parent found in the stack (empty).";
                    PL1declException ex = new PL1declException(msg);
                    throw new RuntimeException("Error - Declaration item " + declNum, ex);
                }

                // The item is deeper than the innermost open section, so it nests directly in it
                // and nothing is popped.
                if (currLevel > prevLevel) {

                    writeTraceLog("currLevel > prevLevel");
                    // any section on the stack starting with the previous level does not need to be removed

                    // make the current item and add it to the section on the stack
                    if (isField) {
                        if (dimensions.isEmpty()) {
                            currItem = makeField(declItem, sectionStack);
                        } else {
                            currItem = makeFieldWithDimensions(declItem, dimensions, sectionStack);
                        }
                    } else {
                        if (dimensions.isEmpty()) {
                            currItem = makeSection(declItem, sectionStack);
                        } else {
                            currItem = makeSectionWithDimensions(declItem, dimensions, sectionStack);
                        }
                    }

                } else {    // if current level <= previous level

                    writeTraceLog("currLevel <= prevLevel");
                    // remove sections with a level greater than or equal to the level of the current item

                    while (currLevel <= sectionStack.getCurrItemLevel()) {
                        // Pops every section at the same or a deeper level. With A(1), B(2) and
                        // C(3) open and a new level-2 item, C and B are popped and the item joins
                        // A.
                        removeSectionStackElement(sectionStack);
                    }

                    // Reached for a level number below 1, such as 0, which pops every open section
                    // including the root.
                    if (sectionStack.isEmpty()) {
                        String msg = "Read level " + currLevel + " item " + declItem.ID().getText() + ", but no parent found in the stack (empty).";
                        PL1declException ex = new PL1declException(msg);
                        throw new RuntimeException("Error - Declaration item " + declNum, ex);
                    }

                    // make the current item and add it to the top section on the stack
                    if (isField) {
                        if (dimensions.isEmpty()) {
                            currItem = makeField(declItem, sectionStack);
                        } else {
                            currItem = makeFieldWithDimensions(declItem, dimensions, sectionStack);
                        }
                    } else {
                        if (dimensions.isEmpty()) {
                            currItem = makeSection(declItem, sectionStack);
                        } else {
                            currItem = makeSectionWithDimensions(declItem, dimensions, sectionStack);
                        }
                    }
                }

            }

        }
        // pop the sections still open, so a UNION or CELL section at the end is completed as well
        while (!sectionStack.isEmpty()) {
            removeSectionStackElement(sectionStack);
        }
        // Returns null; callers read the roots from levelOneItemList.
        return null;
    }


    /**
     * Pops the top section. For a section marked UNION, its children are overlaid now, when all of
     * them have already been added.
     */
    private void removeSectionStackElement(SectionLevelStack<LevelElement> stack) {
        writeTraceLog("pop: " + stack.getCurrStackItem().getName() + ", " +
                              "level = " + stack.getCurrItemLevel() + ", " +
                              "type = " + stack.getCurrStackElement().getType());
        LevelElement elt = stack.popStack();
        if (elt.getType() != null && elt.getType().equals(PL1Attributes.UNION.name())) {
            // elt.type = UNION,
            // -- make the fields in the section union compatible
            AbstractItem redefItem = null;
            // The cast holds because only sections are ever pushed. The first child is the base;
            // each later child is marked as redefining it and gets its position. Example: union U
            // with children A, B and C leaves B and C redefining A at A's position.
            for (AbstractItem item : ((Section) elt.getItem()).getItems()) {
                if (redefItem == null) {
                    redefItem = item;
                } else {
                    item.setRedefine(redefItem.getName());
                    item.setPosition(redefItem.getPosition());
                }
            }
        }
    }


    /**
     * Returns one entry per bound pair: an Integer element count when both bounds are numeric,
     * otherwise a text "lower;upper" that names the reference. Example: (0:9) gives 10, (5) gives
     * 5 with lower bound 1, (N) gives "1;N", and (N:M) gives "N;M".
     */
    private List<Object> processDimensions(PL1declParser.DimAttrContext dimCtx) {
        String logMsg = "processDimensions(" + dimCtx.getText() + ")" + "  size = " +
                        (dimCtx.boundSpec() != null ? dimCtx.boundSpec().size() : "unknown");
        writeTraceLog(logMsg);

        List<Object> lo = new ArrayList<Object>();
        if (dimCtx.boundSpec().size() >= 1) {
            // a (series of) dimension(s) is/are defined

            for (PL1declParser.BoundSpecContext bounds : dimCtx.boundSpec()) {

                if (bounds.lowerBound() != null && bounds.lowerBound().referSpec() != null) {

                    // is a lower bound that is a reference
                    String lwr = bounds.lowerBound().referSpec().ID().getText(), upr;
                    // The upper bound may be a reference or an expression; the expression's folded
                    // value, which may itself be text, is written out with toString.
                    if (bounds.upperBound().referSpec() != null) {
                        upr = bounds.upperBound().referSpec().ID().getText();
                    } else {
                        upr = visitExpr(bounds.upperBound().expr()).toString();
                    }
                    lo.add(lwr + ";" + upr);

                } else if (bounds.upperBound().referSpec() != null) {

                    // is an upper bound that is a reference
                    int lwr = bounds.lowerBound() == null ? 1 : (Integer)visitExpr(bounds.lowerBound().expr());
                    lo.add(lwr + ";" + bounds.upperBound().referSpec().ID().getText());

                } else {    // bounds are integers or expressions

                    int lwr = bounds.lowerBound() == null ? 1 : (Integer)visitExpr(bounds.lowerBound().expr());
                    // Both bounds must fold to Integer for the count to be computed.
                    int upr = (Integer) visitExpr(bounds.upperBound().expr());
                    // Counts both ends inclusively: the bounds -2:2 give 5.
                    lo.add(1 + upr - lwr);
                }

            }
        }

        return lo;
    }

    /**
     * The first ALIGNED or UNALIGNED attribute decides. Without one, the state comes from the
     * innermost open section, and DEFAULT is used only when no section is open. Callers read it
     * before pushing, so a section inherits from its parent and not from itself.
     */
    private AlignmentState getAlignmentState(PL1declParser.DeclItemContext declItem, SectionLevelStack<LevelElement> stack) {
        AlignmentState al = null;
        if (declItem.attrList() != null && declItem.attrList().dataAttr() != null) {
            for (PL1declParser.DataAttrContext attr : declItem.attrList().dataAttr()) {
                if (attr.litDataAttr() != null) {
                    if (attr.litDataAttr().ALIGNED() != null) {
                        al = AlignmentState.ALIGNED;
                        break;
                    } else if (attr.litDataAttr().UNALIGNED() != null) {
                        al = AlignmentState.UNALIGNED;
                        break;
                    }
                }
            }
        }

        // no ALIGN and no UNALIGN defined => use the state of the parent element
        // or is the declaration item the start of a new root level section ?

        if (al == null) {
            if (!stack.isEmpty()) {
                al = stack.getCurrStackElement().getAlignmentState();
            } else {
                al = AlignmentState.DEFAULT;
            }
        }

        return al;
    }

    /**
     * Returns the byte boundary a field must start on, or -1 for none. Varying strings take the
     * size of their length prefix in any state, and BIT never gets a boundary.
     */
    private int getAlignment(String type, int storeLen, AlignmentState alignmentState) {

        // test if alignment was enforced by VARYING or VARYING4:
        if (type.equals(MainframeDataTypes.VARYING2.name())) return 2;
        if (type.equals(MainframeDataTypes.VARYING4.name())) return 4;
        if (type.equals("BIT")) return -1;

        // The default state resolves by type: STRING and PACKED_DECIMAL act as unaligned and every
        // other type as aligned, so a CHAR(10) item with no alignment anywhere gets -1.
        if (alignmentState.equals(AlignmentState.DEFAULT)) {
	        if (type.equals(MainframeDataTypes.STRING.name()) ||
	        	type.equals(MainframeDataTypes.PACKED_DECIMAL.name())) {
	        	alignmentState = AlignmentState.UNALIGNED;
	        } else {
	        	alignmentState = AlignmentState.ALIGNED;
	        }
        }

        if (alignmentState.equals(AlignmentState.ALIGNED)) {
            // Binary and float round the length up to a power of two capped at 8: 1 gives 1, 2
            // gives 2, 3 or 4 give 4, and anything above 4 gives 8.
            if (type.equals(MainframeDataTypes.BINARY.name()) || type.equals(MainframeDataTypes.FLOAT.name())) {
                if (storeLen > 4) return 8;
                if (storeLen > 2) return 4;
                if (storeLen > 1) return 2;
                return 1;
            } else if (type.equals(MainframeDataTypes.POINTER.name())) {
                return 4;
            } else {
                // Aligned types other than BINARY, FLOAT and POINTER get no boundary.
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * The parent is the innermost open section, or null at root level; the field is added to it
     * but never pushed, so it cannot take children.
     */
    private Field makeField(PL1declParser.DeclItemContext declItem, SectionLevelStack<LevelElement> stack) {
        AbstractItem parentItem = stack.isEmpty() ? null : stack.getCurrStackItem();
        writeTraceLog("makeField(" + (declItem.ID() == null ? "*" : declItem.ID().getText()) + "), parent = " +
            (parentItem == null ? "null" : parentItem.getName()));
        Field f = null;
        List<Object> attrVals = null;

        // When several type attributes appear, the last string or numeric one sets attrVals;
        // picture attributes are only traced and printed.
        for (PL1declParser.DataAttrContext attr : declItem.attrList().dataAttr()) {
            if (attr.stringAttr() != null) {
                attrVals = (List<Object>) visitStringAttr(attr.stringAttr());
            } else if (attr.numericAttr() != null) {
                attrVals = (List<Object>) visitNumericAttr(attr.numericAttr());
            } else if (attr.pictAttr() != null) {
            	writeTraceLog("pictSpec = " + (visitPictAttr(attr.pictAttr())).toString());
            	System.out.println("pictSpec = " + (visitPictAttr(attr.pictAttr())).toString());
            }
        }

        // Without a string or numeric attribute, for example when only a picture or init attribute
        // is present, the field has no type and length, so the declaration is refused.
        if (attrVals != null) {
            // Must run before the BIT rewrite below, because getAlignment gives BIT no boundary
            // but treats BINARY by its length.
            int alignment = getAlignment((String) attrVals.get(0), (int) attrVals.get(2), getAlignmentState(declItem, stack));

        	// BIT should result in BINARY for processing
			if (attrVals.get(0).equals("BIT")) {
                attrVals.set(0, MainframeDataTypes.BINARY.name());
            }

		    // An unnamed item gets the name "*"; the type and the three numbers come from attrVals
		    // in the order visitNumericAttr and visitStringAttr build it.
		    f = new Field(parentItem, (declItem.ID() == null ? "*" : declItem.ID().getText()),
					            	(String) attrVals.get(0),
		                         	(int) attrVals.get(1), (int) attrVals.get(2), (int) attrVals.get(3));
        	f.setAlignment(alignment);
            if (parentItem != null) {
                ((Section)parentItem).addItem(f);
            }
        } else {
            PL1declException ex = new PL1declException("No string or numeric attribute found.");
            throw new RuntimeException("Unsupported declaration attributes: " + (declItem.ID() == null ? "*" : declItem.ID().getText()), ex);
        }

        return f;
    }


    /**
     * Pushes the section with its own level so that later, deeper items attach to it. The
     * alignment state is read before the push, so it inherits from the parent section.
     */
    private Section makeSection(PL1declParser.DeclItemContext declItem, SectionLevelStack<LevelElement> stack) {
        AbstractItem parentItem = stack.isEmpty() ? null : stack.getCurrStackItem();
        writeTraceLog("makeSection(" + (declItem.ID() == null ? "*" : declItem.ID().getText()) + ", " +
            (declItem.INT() != null ? Integer.parseInt(declItem.INT().getText()) : 1) +
            "), parent = " + (parentItem != null ? parentItem.getName() : "null"));
        int currLevel = declItem.INT() != null ? Integer.parseInt(declItem.INT().getText()) : 1;
	    Section section = new Section(parentItem, declItem.ID() == null ? "*" : declItem.ID().getText());
        stack.pushStack(section, currLevel, getAlignmentState(declItem, stack));

        if (declItem.attrList() != null && declItem.attrList().dataAttr().size() > 0) {
            for (PL1declParser.DataAttrContext attr : declItem.attrList().dataAttr()) {

                // if UNION or CELL is specified on a section, all items in this section are redefined over each other
                if (attr.litDataAttr() != null &&
                   (attr.litDataAttr().UNION() != null ||
                    attr.litDataAttr().CELL()  != null)) {

                    // Marks the entry just pushed, so removeSectionStackElement overlays this
                    // section's children when it is popped.
                    stack.getCurrStackElement().setType(PL1Attributes.UNION.name());
                }
            }
        }

        // A root section has no parent here; the caller adds it to levelOneItemList.
        if (parentItem != null) {
            ((Section)parentItem).addItem(section);
        }

        return section;
    }

    // all dimensions but the last become nested sections, the last one is the field's occurrence count
    private AbstractItem makeFieldWithDimensions(PL1declParser.DeclItemContext declItem, List<Object> dimensions, SectionLevelStack<LevelElement> stack) {
        // Example: X(3,4) FIXED BIN(15) creates section X_0 with 3 occurrences, pushes it at X's
        // level, then adds field X with 4 occurrences inside X_0 and returns X_0. With a single
        // dimension no section is made and the field itself is returned.
        AbstractItem parentItem = stack.isEmpty() ? null : stack.getCurrStackItem();
        writeTraceLog("makeFieldWithDimensions(" + ", " + declItem.ID().getText() +
            ", dimensions[0 .. " + (dimensions.size() - 1) + "]" +
            ", stack[0 .. " + (stack.size() - 1) + "]" + ")" +
            ", parent = " + (parentItem != null ? parentItem.getName() : "null"));
        AbstractItem section = null, currItem = null;
        // Read once, before any generated section is pushed, so every generated section shares the
        // state of the declaration's real parent.
        AlignmentState al = getAlignmentState(declItem, stack);

        if (dimensions.size() > 1) {            // field is an array of arrays ...
            for (int n = 0; n < dimensions.size() - 1; n++) {
                int currLevel = declItem.INT() != null ? Integer.parseInt(declItem.INT().getText()) : 1;
                Object obj = dimensions.get(n);
                currItem = new Section(parentItem, declItem.ID().getText() + "_" + n);
                if (obj instanceof Integer) {
                    currItem.setMaximumOccurrences((Integer) obj);
                } else {
                	currItem.setOccurrencesField(obj.toString());
                }

                if (n == 0) section = currItem;     // save outer most section

                // Each generated section is pushed at the declaration's own level, so the next
                // item at that level or shallower pops them all, while a deeper item attaches to
                // the innermost one.
                stack.pushStack(currItem, currLevel, al);
                if (parentItem != null) {
                    ((Section)parentItem).addItem(currItem);
                }

                // Each generated section becomes the parent of the next, which gives arrays nested
                // inside arrays.
                parentItem = currItem;
            }
        }

        // process last dimension here ...
        Field field = makeField(declItem, stack);   // adds makeField to the parents list of items
        // For the last dimension, an Integer becomes the maximum occurrence count and text becomes
        // the name of the field that holds the count.
        Object obj = dimensions.get(dimensions.size() - 1);
        if (obj instanceof Integer) {
            field.setMaximumOccurrences((Integer) obj);
        } else {
        	field.setOccurrencesField(obj.toString());
        }
        
        // Returning the outermost section lets a level-1 caller record the whole nest as one root.
        if (section == null) {
            return field;
        } else {
            return section;
        }
    }

    // replicates the same section one time for each dimension
    private AbstractItem makeSectionWithDimensions(PL1declParser.DeclItemContext declItem, List<Object> dimensions, SectionLevelStack<LevelElement> stack) {
        // Example: S(2,3) creates S with 2 occurrences and S_1 with 3 inside it, both pushed at
        // S's level; S's members then attach to S_1, and S is returned.
        AbstractItem parentItem = stack.isEmpty() ? null : stack.getCurrStackItem();
        writeTraceLog("makeSectionWithDimensions(" + ", " + declItem.ID().getText() +
            ", dimensions[0 .. " + (dimensions.size() - 1) + "]" +
            ", stack[0 .. " + (stack.size() - 1) + "]" + ")" +
            ", parent = " + (parentItem != null ? parentItem.getName() : "null"));
        AbstractItem section = null, currItem = null;

        for (int n = 0; n < dimensions.size(); n++) {
            int currLevel = declItem.INT() != null ? Integer.parseInt(declItem.INT().getText()) : 1;
            Object obj = dimensions.get(n);
            String ident = declItem.ID() == null ? "*" : declItem.ID().getText();
            if (n == 0) {
                // Only the outermost copy keeps the plain name; inner copies get an index suffix.
                currItem = new Section(parentItem, ident);
            } else {
                currItem = new Section(parentItem, ident + "_" + n);
            }
            if (obj instanceof Integer) {
                currItem.setMaximumOccurrences((Integer) obj);
			} else {
	            currItem.setOccurrencesField(obj.toString());
			}

            if (n == 0) section = currItem;

            // Read with the previously generated section on top, so without explicit attributes
            // S_1 inherits S's state.
            stack.pushStack(currItem, currLevel, getAlignmentState(declItem, stack));

            if (declItem.attrList() != null && declItem.attrList().dataAttr().size() > 0) {
                for (PL1declParser.DataAttrContext attr : declItem.attrList().dataAttr()) {

                    // if UNION or CELL is specified on a section, all items in this section are redefined over each other
                    if (attr.litDataAttr() != null &&
                       (attr.litDataAttr().UNION() != null ||
                        attr.litDataAttr().CELL()  != null)) {

                        // Every generated copy gets the UNION mark, so the overlay runs at each
                        // nesting level as the copies are popped.
                        stack.getCurrStackElement().setType(PL1Attributes.UNION.name());
                    }
                }
            }

            if (parentItem != null) {
                ((Section)parentItem).addItem(currItem);
            }

            parentItem = currItem;
        }

        return section;
    }

    /**
     * Generic walk over all children; visitDeclList reads an item's parts directly and does not
     * call this.
     */
    @Override
    public AbstractItem visitDeclItem(PL1declParser.DeclItemContext ctx) {
        for (int n = 0; n < ctx.getChildCount(); n++) {
            visit(ctx.children.get(n));
        }
        return null;
    }

    // dataAttr+ => attrList
    @Override
    public AbstractItem visitAttrList(PL1declParser.AttrListContext ctx) {
        writeTraceLog("attrList = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        // Children are walked for tracing only; their results are dropped and null is returned.
        visitChildren(ctx);

        return null;
    }

    @Override
    public AbstractItem visitDataAttr(PL1declParser.DataAttrContext ctx) {
        writeTraceLog("dataAttr = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        visitChildren(ctx);

        return null;
    }

    @Override
    public AbstractItem visitInitAttr(PL1declParser.InitAttrContext ctx) {
        writeTraceLog("initAttr = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        // Initial values are walked for tracing only and are not stored in any built Field.
        visitChildren(ctx);

        return null;
    }

    @Override
    public AbstractItem visitInitItemList(PL1declParser.InitItemListContext ctx) {
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        // Only traces and walks; nothing from the initial value list is kept.
        visitChildren(ctx);
        return null;
    }

    @Override
    public AbstractItem visitInitItem(PL1declParser.InitItemContext ctx) {
        writeTraceLog("initItem = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        visitChildren(ctx);

        return null;
    }

    // returns [type, storage length, display length, scale]
	@Override
    public Object visitNumericAttr(PL1declParser.NumericAttrContext ctx) {
        writeTraceLog("visitNumericAttr(" + ctx.getText() + ")");
        int dlen = 0;
        int slen = 0;
        int scale = 0;
        String type = null;
		List<Object> lobj = new ArrayList<Object>(4);
        // Flags are gathered from every literal attribute; anything not marked BINARY is handled
        // as decimal and anything not marked FLOAT as fixed.
        boolean tpbinary = false, tpcomplex = false, tpfloat = false, unsigned = false;

        StringBuilder sb = new StringBuilder();
        for (PL1declParser.LitNumAttrContext lit : ctx.litNumAttr()) {
            sb.append(lit.getText());
            if (lit.BINARY()        != null) tpbinary = true;
            if (lit.FLOAT()         != null) tpfloat = true;
            if (lit.COMPLEX()       != null) tpcomplex = true;
            if (lit.UNSIGNED()      != null) unsigned = true;
        }
        writeTraceLog("litNumAttr = " + sb.toString() +
                "\n    tpbinary = " + tpbinary + ", tpfloat = " + tpfloat);

        // The cast expects this context to sit three parents below a declaration item, so that the
        // message can name it.
        if (tpcomplex) {
            String msg = "Complex expressions not supported.";
            PL1declException ex = new PL1declException(msg);
            throw new RuntimeException("Unsupported declaration attributes: " +
                ((PL1declParser.DeclItemContext)ctx.getParent().getParent().getParent()).ID().getText(), ex);
        }

        if (tpbinary) {
            // The first precision number is the bit count; a precision must be present in this
            // branch.
            dlen = Integer.parseInt(ctx.precision().INT().get(0).getText()); // display length
            writeTraceLog("  BINARY display length = " + dlen);
            if (tpfloat) {
                // Binary float fits up to 21 bits in 4 bytes as FLOAT, up to 53 bits in 8 bytes,
                // and more in 16 bytes, both as DOUBLE. Example: FLOAT BIN(53) gives DOUBLE with
                // storage length 8.
                if (dlen <= 21) {
                    slen =  4;      //if (dlen <= 21)
                    type = MainframeDataTypes.FLOAT.name();
                } else {
                    if (dlen <= 53) {
                        slen =  8;  //if ((dlen >= 22) && (dlen <= 53))
                    } else {
                        slen = 16;  //if (dlen >= 54)
                    }
                    type = MainframeDataTypes.DOUBLE.name();
                }
            } else {
                if (ctx.precision().INT().size() > 1) {
                    scale = Integer.parseInt(ctx.precision().INT().get(1).getText()); // decimal place
                }

                // Unsigned has one more usable bit per size than signed: BIN(8) UNSIGNED still
                // fits 1 byte, while signed BIN(8) needs 2 bytes as SHORT. Both one-byte cases are
                // typed BINARY.
                if (unsigned) {
                    if (dlen <= 8) {
                        slen =  1;      //if (dlen <=  8) ubyte
                        type = MainframeDataTypes.BINARY.name();
                    } else if (dlen <= 16) {
                        slen =  2;      //if ((dlen >=  9) && (dlen <= 16)) ushort
                        type = MainframeDataTypes.UNSIGNED_SHORT.name();
                    } else if (dlen <= 32) {
                        slen =  4;      //if ((dlen >= 17) && (dlen <= 32)) uint
                        type = MainframeDataTypes.UNSIGNED_INTEGER.name();
                    } else {
                        slen =  8;      //if (dlen >= 33) ulong
                        type = MainframeDataTypes.UNSIGNED_LONG.name();
                    }
                } else {
                    if (dlen <=  7) {
                        slen =  1;      //if (dlen <=  7) byte
                        type = MainframeDataTypes.BINARY.name();
                    } else if (dlen <= 15) {
                        slen =  2;      //if ((dlen >=  8) && (dlen <= 15)) short
                        type = MainframeDataTypes.SHORT.name();
                    } else if (dlen <= 31) {
                        slen =  4;      //if ((dlen >= 16) && (dlen <= 31)) int
                        type = MainframeDataTypes.INTEGER.name();
                    } else {
                        slen =  8;      //if (dlen >= 32) long
                        type = MainframeDataTypes.LONG.name();
                    }
                }
            }
        } else {    // decimal
            dlen = Integer.parseInt(ctx.precision().INT().get(0).getText());
            writeTraceLog("  DECIMAL display length = " + dlen);
            // Decimal float fits up to 6 digits in 4 bytes as FLOAT, up to 15 digits in 8 bytes,
            // and more in 16 bytes as DOUBLE.
            if (tpfloat) {
                if (dlen <= 6) {
                    slen =  4;      //if (dlen <= 6) float
                    type = MainframeDataTypes.FLOAT.name();
                } else {
                    if (dlen <= 15) {
                        slen =  8;  //if ((dlen >= 7) && (dlen <= 15)) double
                    } else {
                        slen = 16;  //if (dlen >= 16) real
                    }
                    type = MainframeDataTypes.DOUBLE.name();
                }
            } else {
                type = MainframeDataTypes.PACKED_DECIMAL.name();
                if (ctx.precision().INT().size() > 1) {
                    scale = Integer.parseInt(ctx.precision().INT().get(1).getText()); // decimal place
                }
                // Packed decimal keeps two digits per byte plus a sign nibble: FIXED DEC(7,2)
                // gives 7/2+1 = 4 bytes with scale 2, and DEC(6) also gives 4.
                slen = dlen / 2 + 1;  //PACKED-DECIMALS (fixed-point packed decimals with two decimals in one byte)
            }
        }

		// makeField reads these four entries by position, so their order must not change.
		lobj.add(type);         // data type
        lobj.add(slen);         // storage length
        lobj.add(dlen);         // display length
        lobj.add(scale);        // scale
        return lobj;
	}

@Override
    public Object visitPictAttr(PL1declParser.PictAttrContext ctx) {
        // Returns the picture text as written, or the text "null" when neither form is present;
        // makeField only logs it.
        if (ctx.CHARSTRING() != null) return ctx.CHARSTRING().getText();

        if (ctx.QCHARSTRING() != null) return ctx.QCHARSTRING().getText();

        return "null";
    }




	// get the string length
    @Override
    public Object visitStringAttr(PL1declParser.StringAttrContext ctx) {
        writeTraceLog("visitStringAttr(" + ctx.getText() + ")");
        int dlen = 0;
        int slen = 0;
        String sref = null; // reference name
        String type = MainframeDataTypes.STRING.name();
		List<Object> lobj = new ArrayList<Object>(4);

        writeTraceLog("stringAttr = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        // A "*" length is refused before any length expression is evaluated.
        if (ctx.lengthSpec().ASTER() != null) {
            String msg = "Unsupported length specification: *";
            PL1declException ex = new PL1declException(msg);
            throw new RuntimeException("Unsupported declaration attributes: " +
                    ((PL1declParser.DeclItemContext)ctx.getParent().getParent().getParent()).ID().getText(), ex);
        }

        // The REFER name only lets BIT accept a non-numeric length; it is not put into the result
        // list.
        if (ctx.referSpec() != null) {
            sref = ctx.referSpec().ID().getText();
        }

        // BIT ( lengthSpec )
        if (ctx.BIT() != null) {
            type = "BIT";    // makeField takes it as unaligned, then turns it into BINARY
            Object obj = visitExpr(ctx.lengthSpec().expr());
            if (obj instanceof Number) {
                dlen = ((Number) obj).intValue();
                // Bits round up to whole bytes: BIT(12) gives display length 12 and storage 2, and
                // BIT(16) also gives storage 2.
                slen = dlen % 8 == 0
                       ? dlen / 8
                       : dlen / 8 + 1;
            } else if (sref == null) {
                String msg = "Expression \"" + ctx.lengthSpec().expr().getText() + "\" cannot be resolved.";
                PL1declException ex = new PL1declException(msg);
                throw new RuntimeException("Unsupported declaration attributes: " +
                    ((PL1declParser.DeclItemContext)ctx.getParent().getParent().getParent()).ID().getText(), ex);
            }
        } else if (ctx.CHARACTER() != null) {

	        Object obj = visitExpr(ctx.lengthSpec().expr());
	    	if (obj instanceof Number) {
	            // One byte per character, so storage and display lengths are equal.
	            slen = ((Number) obj).intValue();
	            dlen= slen;
	    	} else {
                String msg = "Expression \"" + ctx.lengthSpec().expr().getText() + "\" cannot be resolved.";
                PL1declException ex = new PL1declException(msg);
                throw new RuntimeException("Unsupported declaration attributes: " +
                    ((PL1declParser.DeclItemContext)ctx.getParent().getParent().getParent()).ID().getText(), ex);
	    	}
	    	
	    	
        } else if (ctx.WIDECHAR() != null || ctx.GRAPHIC() != null) {
		
		
            Object obj = visitExpr(ctx.lengthSpec().expr());
            if (obj instanceof Number) {
                dlen = ((Number) obj).intValue();
                // Example: WIDECHAR(5) gives display length 5 and storage 10.
                slen = dlen * 2;    // WIDECHAR = 2 byte
            } else {
                String msg = "Expression \"" + ctx.lengthSpec().expr().getText() + "\" cannot be resolved.";
                PL1declException ex = new PL1declException(msg);
                throw new RuntimeException("Unsupported declaration attributes: " +
                    ((PL1declParser.DeclItemContext)ctx.getParent().getParent().getParent()).ID().getText(), ex);
            }
	        
        }
        
        
        // Varying forms add their length prefix to storage only: CHAR(10) VARYING gives storage
        // 12, display 10 and type VARYING2. VARYINGZ instead adds a terminator of 2 bytes for wide
        // or graphic text and 1 byte otherwise.
        if (ctx.VARYING() != null) {
            slen = slen + 2;
            type = MainframeDataTypes.VARYING2.name();
        } else if (ctx.VARYING4() != null) {
            slen = slen + 4;
            type = MainframeDataTypes.VARYING4.name();
        } else if (ctx.VARYINGZ() != null) {
            if (ctx.WIDECHAR() != null || ctx.GRAPHIC() != null) {
                slen += 2;
            } else {
                slen++;
            }
            type = MainframeDataTypes.NULL_TERMINATED_STRING.name();
        }

		lobj.add(type);
        lobj.add(slen);  // storage len
        lobj.add(dlen);  // display len
        // The scale slot is always 0 so the list has the same four-entry shape as numeric results.
        lobj.add(0);     // dec always - not relevant for strings
        return lobj;
	}

    @Override
    public AbstractItem visitString(PL1declParser.StringContext ctx) {
        writeTraceLog("string = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        visitChildren(ctx);

        return null;
    }

    @Override
    public Object visitLengthSpec(PL1declParser.LengthSpecContext ctx) {
        writeTraceLog("lengthSpec = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        visitChildren(ctx);

        return null;
    }

    //      expr :
    //      numExpr
    //  | constant
    //  | reference;
    @Override
    public Object visitExpr(PL1declParser.ExprContext ctx) {
        // Returns an Integer or a Double for numeric expressions, or a text form when an
        // identifier takes part; stays null if no alternative matched.
        Object obj = null;
        writeTraceLog("expr = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        if (ctx.numExpr() != null) {
            obj = visitNumExpr(ctx.numExpr());

        } else if (ctx.constant() != null) {
            obj = visitConstant(ctx.constant());
        } else if (ctx.reference() != null) {
            obj = visitReference(ctx.reference());
        }

        return obj;
    }

    //      numExpr :
    //      numExpr addOp numExpr     // +-
    //  | multExpr         // */
    @Override
    public Object visitNumExpr(PL1declParser.NumExprContext ctx) {
        Object obj = null;
        writeTraceLog("numExpr = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        // In the binary form, children 0 and 2 are the operands and child 1 is the operator, so
        // only the first addOp is used.
        if (ctx.getChildCount() > 1) {
            Object lhs = visit(ctx.children.get(0));
            Object rhs = visit(ctx.children.get(2));
            obj = evalAdd(lhs, rhs, ctx.addOp(0));

        } else {
            obj = visit(ctx.children.get(0));    //multExpr
        }

        return obj;
    }

	//      multExpr :
    //      multExpr multOp multExpr     // multiplication, division
    //  | powerExpr;
    @Override
    public Object visitMultExpr(PL1declParser.MultExprContext ctx) {
        Object obj = null;
        writeTraceLog("multExpr = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        // The same three-child shape as in visitNumExpr, with a multiplication or division
        // operator in the middle.
        if (ctx.getChildCount() > 1) {
            Object lhs = visit(ctx.children.get(0));
            Object rhs = visit(ctx.children.get(2));
            obj = evalMult(lhs, rhs, ctx.multOp(0));

        } else {
            obj = visit(ctx.children.get(0));    // powerExpr
        }

        return obj;
    }

    //powerExpr :
    //powerExpr powerOp powerExpr     // exponentiation
    //  | atomicExpr;
    @Override
    public Object visitPowerExpr(PL1declParser.PowerExprContext ctx) {
        Object obj = null;
        writeTraceLog("powerExpr = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        // The same three-child shape, with the power operator in the middle.
        if (ctx.getChildCount() > 1) {
            Object lhs = visit(ctx.children.get(0));
            Object rhs = visit(ctx.children.get(2));
            obj = evalPower(lhs, rhs, ctx.powerOp(0));

        } else {
            obj = visit(ctx.children.get(0));    // atomicExpr
        }

        return obj;
    }

    // signed expression, parenthesized expression, ID or number
		@Override
    public Object visitAtomicExpr(PL1declParser.AtomicExprContext ctx) {
        writeTraceLog("atomicExpr = " + ctx.getText() + ", child ct = " + ctx.getChildCount());
        if (ctx.numExpr() != null) writeTraceLog("    numExpr() = " + ctx.numExpr().getText());
        for (int n = 0; n < ctx.getChildCount(); n++) {
            writeTraceLog("    child(" + n + ")   = " + ctx.children.get(n).getText());
        }

        // More than one child means a sign prefix or parentheses. Negating Integer 5 gives -5;
        // negating the text N gives "-(N)".
        if (ctx.getChildCount() > 1) {
            if (ctx.children.get(0).getText().equals("-")) {
                Object x = visit(ctx.children.get(2));
                if (x instanceof String) {
                    return "-(" + x + ")";
                } else if (x instanceof Integer) {
                    return -1 * (Integer) x;
                } else {
                    return -1.0 * (Double) x;
                }
            } else if (ctx.children.get(0).getText().equals("+")) {
                Object x = visit(ctx.children.get(2));
                if (x instanceof String) {
                    return "+(" + x + ")";
                } else if (x instanceof Integer) {
                    return (Integer) x;
                } else {
                    return (Double) x;
                }
            } else if (ctx.children.get(0).getText().equals("(")) {
                // The parenthesized value is passed through; the casts expect an Integer or a
                // Double here.
                Object x = visit(ctx.children.get(1));
                if (x instanceof Integer) {
                    return (Integer) x;
                } else {
                    return (Double) x;
                }
            }

        } else {
            // A bare identifier comes back as its text, which makes the enclosing operators build
            // text instead of numbers.
            if (ctx.ID() != null) {
                return ctx.ID().getText();
            }
        }

        // What remains is a number literal.
        return visitNumber(ctx.number());
    }

    //number :
    //INT
    //| FLOAT => number;
    @Override
    public Object visitNumber(PL1declParser.NumberContext ctx) {
        writeTraceLog("number = " + ctx.getText());
        String numStr = ctx.getText();
        // Text with no '.' and no 'E' past its first character becomes an Integer: "12" gives 12,
        // while "1.5" and "2E3" give Double.
        if (numStr.indexOf('.') < 0 && numStr.indexOf('E') <= 0) {
            return new Integer(numStr);
        } else {
            return new Double(numStr);
        }
    }

    /**
     * Example: the text N and 1 give "N + 1"; 2 and 1.5 give 3.5; 2 and 3 give Integer 5.
     */
    private Object evalAdd(Object lhs, Object rhs, PL1declParser.AddOpContext ctx) {
        writeTraceLog("evalAdd(" + lhs.toString() + ", " + rhs.toString() + ", " +
                    (ctx.MINUS() == null ? "+" : "-") + ")");
        // for every operand != (Integer or double) atomicExpr returns ID
        if (lhs instanceof String || rhs instanceof String) {
            return lhs.toString() + (ctx.PLUS() == null ? " - " : " + ") + rhs.toString();

        }

        if (lhs instanceof Double || rhs instanceof Double) {
            Double dlhs = lhs instanceof Double ? (Double) lhs : new Double(lhs.toString());
            Double drhs = rhs instanceof Double ? (Double) rhs : new Double(rhs.toString());
            return realAdd(dlhs, drhs, ctx);
        }

        return intAdd((Integer) lhs, (Integer) rhs, ctx);
    }

    private Integer intAdd(Integer i, Integer j, PL1declParser.AddOpContext ctx) {
        // Subtracts when no PLUS token is present, so a single token check chooses the operation.
        return ctx.PLUS() == null ? (i - j) : (i + j);
    }

    private Double realAdd(Double x, Double y, PL1declParser.AddOpContext ctx) {
        return ctx.PLUS() == null ? (x - y) : (x + y);
    }

    private Object evalMult(Object lhs, Object rhs, PL1declParser.MultOpContext ctx) {
        writeTraceLog("evalMult(" + lhs.toString() + ", " + rhs.toString() + ", " +
            (ctx.ASTER() == null ? "/" : "*") + ")");

        // for every operand string, who not is Integer or double
        if (lhs instanceof String || rhs instanceof String) {
            // Any text operand makes the whole product text, for example "N * 2".
            return lhs.toString() + (ctx.ASTER() == null ? " / " : " * ") + rhs.toString();
        }

        // Only two Integers stay in integer arithmetic; every other mix is widened to Double.
        if (lhs instanceof Integer && rhs instanceof Integer) {
            return intMult((Integer) lhs, (Integer) rhs, ctx);
        }

        Double dlhs = lhs instanceof Double ? (Double) lhs : new Double(lhs.toString());
        Double drhs = rhs instanceof Double ? (Double) rhs : new Double(rhs.toString());
        return realMult(dlhs, drhs, ctx);
    }

    /**
     * Integer division stays Integer only when it divides evenly: 6 / 3 gives 2, while 7 / 2 gives
     * Double 3.5. A zero divisor makes i % j throw ArithmeticException.
     */
    private Object intMult(Integer i, Integer j, PL1declParser.MultOpContext ctx) {
        if (ctx.SLASH() == null) {
            return new Integer(i * j);

        } else if (i % j == 0) {
            return new Integer(i / j);
        }

        return new Double((double) i / j);
    }

    private Double realMult(Double x, Double y, PL1declParser.MultOpContext ctx) {
        // Division by zero follows Double rules and yields an infinity or NaN instead of throwing.
        return ctx.SLASH() == null ? (x * y) : (x / y);
    }

    private Object evalPower(Object lhs, Object rhs, PL1declParser.PowerOpContext ctx) {
        writeTraceLog("evalPower(" + lhs.toString() + ", " + rhs.toString() + ", "
            + ctx.getText() + ")");
        // for every operand string, who not is Integer or double
        if (lhs instanceof String || rhs instanceof String)
            return lhs.toString() + " ** " + rhs.toString();

        // Numeric powers are always computed as Double through Math.pow, so 2 ** 3 gives 8.0 even
        // for integer operands.
        Double dlhs = (lhs instanceof Double) ? ((Double) lhs)
                                              : (new Double(lhs.toString())),
               drhs = (rhs instanceof Double) ? ((Double) rhs)
                                              : (new Double(rhs.toString()));

        return Math.pow(dlhs, drhs);
    }

    // -- convenience methods

    private void writeTestLog(String msg) {
        PL1Utils.writeTestLog(msg);
    }

    private void writeTraceLog(String msg) {
        // All trace output goes through PL1Utils, whose level visitDeclStmtList switches on and
        // off.
        PL1Utils.writeTraceLog(msg);
    }



}
