package org.zennoren.plugins.collections;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A row of the paginated collections list: the collection and with how many users and teams its
 * entities are shared.
 */
public class CollectionListEntity {
    @JsonProperty("id")
    public final String id;
    @JsonProperty("title")
    public final String title;
    @JsonProperty("description")
    public final String description;
    @JsonProperty("shared_with_users")
    public final long sharedWithUsers;
    @JsonProperty("shared_with_teams")
    public final long sharedWithTeams;

    public CollectionListEntity(String id, String title, String description, long sharedWithUsers, long sharedWithTeams) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.sharedWithUsers = sharedWithUsers;
        this.sharedWithTeams = sharedWithTeams;
    }
}
