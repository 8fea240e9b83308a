package kd.ssc.hstc.formplugin.web.workbench.common;

/**
 * The to-do tasks of one bill type: its id, its name and how many tasks wait.
 */
public class ToDoTask {

    private long id;
    private String name;
    private int num;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }
}
