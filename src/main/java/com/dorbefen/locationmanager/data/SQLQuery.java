package com.dorbefen.locationmanager.data;

/** Selects log records: those from start to end time (ms), oldest first unless DESC, at most limit (-1: all). */
public class SQLQuery {
    /**
     * The limit -1 selects every record; order is ORDER_ASC or ORDER_DESC.
     */
    public static final int ORDER_ASC = 1;
    public static final int ORDER_DESC = -1;

    public final long start;
    public final long end;
    public final int limit;
    public final int order;

    private SQLQuery(long start, long end, int limit, int order) {
        this.start = start;
        this.end = end;
        this.limit = limit;
        this.order = order;
    }

    /** The query that selects every record, oldest first. */
    public static SQLQuery create() {
        // 0 to Long.MAX_VALUE covers every timestamp.
        return new SQLQuery(0, Long.MAX_VALUE, -1, ORDER_ASC);
    }
}
