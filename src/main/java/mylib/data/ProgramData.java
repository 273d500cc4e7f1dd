package mylib.data;

/**
 * 番組の情報。The only call passes null, 0, null for the third to fifth values, which no caller reads.
 */
public class ProgramData {

    private final String id;
    private final String title;
    private final String layoutId;

    public ProgramData(String id, String title, String thumbnail, int type, String note, String layoutId) {
        this.id = id;
        this.title = title;
        this.layoutId = layoutId;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getLayoutId() {
        return layoutId;
    }
}
