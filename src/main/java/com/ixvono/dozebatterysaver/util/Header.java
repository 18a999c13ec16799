package com.ixvono.dozebatterysaver.util;

/**
 * The title of a header row of a list.
 */
public class Header {

    private String header;

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }
}
