package com.torrotro.deployit.core.api.dto;

/**
 * The id of a stored item, returned after saving it.
 */
public class IdDto<T> {

    private T id;

    public IdDto() {
    }

    public IdDto(T id) {
        this.id = id;
    }

    public T getId() {
        return id;
    }

    public void setId(T id) {
        this.id = id;
    }
}
