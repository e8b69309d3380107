/*
 * Holds one checklist entry with five values and no setters. The constructor throws a plain
 * Exception for a zero listId or for any null string, so every instance that is built has all five
 * values set.
 */
package jp.ne.cybenex.tanshanotora.model;

public class CheckList {
    private Integer listId = null;
    private String  id     = null;
    private String  mode   = null;
    private String  data   = null;
    private String  xtra   = null;

    /**
     * listId is stored as a boxed Integer, and getListId unboxes it. The constructor always
     * assigns it, so that unboxing never meets null.
     */
    public CheckList(int listId, String id, String mode, String data, String xtra) throws Exception{
        if (listId == 0 || id == null || mode == null || data == null || xtra == null) {
            throw new Exception("check list varlidate error");
        }
        this.listId = listId;
        this.id     = id;
        this.mode   = mode;
        this.data   = data;
        this.xtra   = xtra;
    }

    public int getListId() {
        return listId;
    }
    public String getId() {
        return id;
    }
    public String getMode() {
        return mode;
    }
    public String getData() {
        return data;
    }
    public String getXtra() {
        return xtra;
    }

}
