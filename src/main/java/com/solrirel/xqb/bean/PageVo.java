package com.solrirel.xqb.bean;

import java.util.List;

/**
 * One page of a paged result.
 */
public class PageVo<T> {

    private List<T> content;

    public List<T> getContent() {
        return content;
    }
}
