package com.miroro.util;

public class SplitValueBuilder {

    private String split = "|";

    /**
     * Every add call appends each value followed by the separator, so after any add the buffer
     * ends with the separator.
     */
    private StringBuilder sb = new StringBuilder();

    public SplitValueBuilder() {

    }
    
    public SplitValueBuilder(String split) {
        this.split = split;
    }

    /**
     * A null value is appended as the text "null" by StringBuilder.
     */
    public SplitValueBuilder add(String value) {
        sb.append(value).append(split);
        return this;
    }

    public SplitValueBuilder add(String[] values) {
        for (String value : values) {
            sb.append(value).append(split);
        }
        return this;
    }

    public SplitValueBuilder add(int value) {
        sb.append(String.valueOf(value)).append(split);
        return this;
    }

    public SplitValueBuilder add(int[] values) {
        for (int value : values) {
            sb.append(value).append(split);
        }
        return this;
    }

    public SplitValueBuilder add(long value) {
        sb.append(String.valueOf(value)).append(split);
        return this;
    }

    public SplitValueBuilder add(long[] values) {
        for (long value : values) {
            sb.append(value).append(split);
        }
        return this;
    }

    /**
     * String.valueOf turns a null object into "null" rather than failing.
     */
    public SplitValueBuilder add(Object value) {
        sb.append(String.valueOf(value)).append(split);
        return this;
    }

    public SplitValueBuilder add(Object[] values) {
        for (Object value : values) {
            sb.append(value).append(split);
        }
        return this;
    }

    /** build with the last split */
    public String buildWithLast() {
        return this.sb.toString();
    }

    public void clear() {
        // Only the buffer is emptied; the separator chosen at construction stays in effect.
        sb.delete(0, sb.length());
    }

    /** build without the last split */
    public String build() {
        return toString();
    }

    @Override
    public String toString() {
        // Only one trailing separator is removed, e.g. with "|" after add("a").add("b") the buffer
        // "a|b|" yields "a|b". An empty buffer gives index -1 and returns "".
        int index = sb.lastIndexOf(split);
        if (index >= 0 && (index + split.length() == sb.length())) {
            return sb.substring(0, index);
        } else {
            return sb.toString();
        }
    }

}
