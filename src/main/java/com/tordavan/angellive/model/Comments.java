/*
 * Container for a list of comment entries, each holding an ID, the text, person images, a user
 * name and a creation time kept as a string.
 */
package com.tordavan.angellive.model;

import java.util.List;

public class Comments {
    public List<Comment> comments;

    public Comments() {
    }

    public class Comment {
        public String id;
        public String comment;
        public String personImg;
        public String personThumbImg;
        public String userName;
        public String createAt;

        @Override
        public String toString() {

            String strFormat = "id=%s\n"+
                    "comment=%s\n"+
                    "personImg=%s\n" +
                    "personThumbImg=%s\n" +
                    "userName=%s\n" +
                    "createAt=%s";
            return String.format(strFormat, id, comment, personImg, personThumbImg, userName, createAt);
        }
    }

    /**
     * Wraps each comment's text in brackets, followed by a comma and newline, inside one pair of
     * braces, so two comments give "{[...],\n[...],\n}". comments must be non-null here because
     * the loop dereferences it.
     */
    @Override
    public String toString() {
        String msg = "{";
        for (Comment cm : comments) {
            msg += "[" + cm.toString() + "],\n";
        }
        msg += "}";
        return msg;
    }
}
