/*
 * The version-update result, which holds only the download link returned by the server.
 */
package org.drarira.Bean;

/**
 * 版本更新
 */
public class update {
    String link;

    public String getLink() {
        return link;
    }
}
