package com.tellavan.wonder_ai.db;

/**
 * One stored action of a product: its title in the three app languages (simplified Chinese,
 * traditional Chinese, English), the action name sent to the robot, and whether the user may
 * edit or delete it.
 */
public class CommandModel {
    private int id;
    private String title;
    private String titleTw;
    private String titleEn;
    private String action;
    private boolean canEdit;

    public CommandModel(int id, String title, String titleTw, String titleEn, String action, boolean canEdit) {
        this.id = id;
        this.title = title;
        this.titleTw = titleTw;
        this.titleEn = titleEn;
        this.action = action;
        this.canEdit = canEdit;
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getTitleTw() {
        return titleTw;
    }

    public String getTitleEn() {
        return titleEn;
    }

    public String getAction() {
        return action;
    }

    public boolean isCanEdit() {
        return canEdit;
    }
}
