/*
 * Parses a sort spec such as "name:desc" into a field and direction, defaulting to ascending
 * without a colon, and checks the field against an allowed set.
 */
package com.torrotro.deployit.core.api;

import com.google.common.base.Preconditions;

import java.util.Set;

public class Ordering{

    public enum Direction{
        ASC, DESC
    }

    private String field;
    private Direction direction;


    public Ordering(String ordering) {
        if(ordering.indexOf(':')!=-1){
            String[] split = ordering.split(":", -1);
            this.field = split[0];
            // Case-insensitive, so "name:Desc" gives DESC; any other suffix, including the empty
            // one in "name:", makes valueOf throw IllegalArgumentException.
            this.direction = Direction.valueOf(split[1].toUpperCase());
        }else{
            this.field = ordering;
            this.direction = Direction.ASC;
        }
    }

    public String getField() {
        return field;
    }

    public Direction getDirection() {
        return direction;
    }

    public void validate(Set<String> allowedSortFields) {
        if (field != null) {
            // Throws IllegalArgumentException naming the allowed fields.
            Preconditions.checkArgument(allowedSortFields.contains(field), "Ordering field must be one of " + allowedSortFields);
        }
    }
}
