/*
 * Holds an image file together with its citation text and a link; nothing here reads from or
 * writes to storage.
 */
package com.ixtator.fadu.classes;

import java.io.File;

public class Image {
    File url;
    String cite;
    String link;

    public void  setUrl (File url){
        this.url = url;
    }

    public File getUrl(){
        return this.url;
    }

    public void setCite(String cite){
        this.cite = cite;
    }

    public String getCite(){
        return this.cite;
    }

    public void setLink(String link){
        this.link = link;
    }

    public String getLink(){
        return this.link;
    }
}
