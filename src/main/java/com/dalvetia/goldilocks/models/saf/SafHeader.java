/*
 * Header fields of a SAF (author, creation date and description), built through a Builder and
 * serialized by Gson, with the date handled by Iso8601DateJsonAdapter. The class has no getters,
 * so its values are read only through serialization.
 */
package com.dalvetia.goldilocks.models.saf;

import com.dalvetia.goldilocks.helpers.Iso8601DateJsonAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public final class SafHeader {
    @SerializedName("creation_author")
    private String creationAuthor;

    @SerializedName("creation_date")
    @JsonAdapter(Iso8601DateJsonAdapter.class)
    private Date creationDate;

    @SerializedName("description")
    private String description;

    public static class Builder {
        private String creationAuthor;
        private String description;
        private Date creationDate;

        /**
         * Initialise header with creation author name
         *
         * @param creationAuthor name of the creation author
         */
        public Builder(String creationAuthor) {
            this.creationAuthor = creationAuthor;
            // The creation date is captured when the Builder is constructed, not when build is
            // called, so one builder reused for several headers gives all of them the same date.
            this.creationDate = new Date();
        }

        public Builder withDescription(String description) {
            this.description = description;
            return this;
        }

        /**
         * The description stays null unless withDescription is called before build.
         */
        public SafHeader build() {
            return new SafHeader(this);
        }
    }

    private SafHeader(Builder builder) {
        creationAuthor = builder.creationAuthor;
        creationDate = builder.creationDate;
        description = builder.description;
    }
}
