package org.zennoren.plugins.collections;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A row of the collections shared with one user or team: the capability id the grantee holds on
 * the collection ("manage") and on its entities ("content"), "" where it holds none.
 */
public class SharedCollectionListEntity {
    @JsonProperty("id")
    public final String id;
    @JsonProperty("title")
    public final String title;
    @JsonProperty("description")
    public final String description;
    @JsonProperty("manage")
    public final String manage;
    @JsonProperty("content")
    public final String content;

    public SharedCollectionListEntity(String id, String title, String description, String manage, String content) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.manage = manage;
        this.content = content;
    }

    public String getManage() {
        return manage;
    }

    public String getContent() {
        return content;
    }
}
