/*
 * Holds one search result's text fields, its category, its source site and a list of file names,
 * which parsers fill piecemeal through setters. Each setter also raises a matching flag, and the
 * has methods report those flags, so callers can tell which fields a parser reached. Seeders,
 * leechers and size stay as the strings found on the page.
 */
package ml.usefulappx.tspro.search;

import java.util.ArrayList;

public class Torrent{

    private   String            torrentId;
    private   String            name;
    private   String            uploader;
    private   String            seeders;
    private   String            leechers;
    private   String            date;
    private   String            size;
    private   String            magnet;
    private   String            info;
    private   String            description;
    private   TorrentSite.Category    category;
    /**
     * Flags start false, and only the setters change them, always to true.
     */
    private   boolean           nameSet = false;
    private   boolean           uploaderSet = false;
    private   boolean           seedersSet = false;
    private   boolean           leechersSet = false;
    private   boolean           dateSet = false;
    private   boolean           categorySet = false;
    private   boolean           sizeSet = false;
    private   boolean           torrentIdSet = false;
    private   boolean           magnetSet = false;
    private   boolean           verified = false;
    private   boolean           infoSet = false;
    private   boolean           descriptionSet = false;
    private   TorrentSite             site;
    private   ArrayList<String> fileNames;



    /**
     * The file list starts empty rather than null, so getFiles can be iterated before setFiles is
     * ever called.
     */
    public Torrent(TorrentSite site) {
        this.site = site;
        this.fileNames = new ArrayList<>();
    }


    public String getTorrentId() {
        return torrentId;
    }



    public String getName() {
        return name;
    }



    public String getUploader(){
        return uploader;
    }



    public String getSeeders(){
        return seeders;
    }



    public String getLeechers(){
        return leechers;
    }



    public String getDate(){
        return date;
    }



    public TorrentSite.Category getCategory(){
        return category;
    }



    public String getSize(){
        return size;
    }



    public TorrentSite getSite() {
        return site;
    }



    public String getMagnet() {
        return magnet;
    }



    public String getInfo() {
        return info;
    }



    public String getDescription() {
        return description;
    }



    /**
     * Returns the held list itself, so changes a caller makes to it change this torrent's file
     * names.
     */
    public ArrayList<String> getFiles(){
        return fileNames;
    }



    public boolean isVerified(){
        return verified;
    }



    /**
     * Reports that setUploader was called, not that the value is non-null: setUploader(null) still
     * makes this true.
     */
    public boolean hasUploader() {
        return uploaderSet;
    }



    public boolean hasDate() {
        return dateSet;
    }



    public boolean hasCategory() {
        return categorySet;
    }



    public boolean hasMagnet() {
        return magnetSet;
    }



    public boolean hasInfo() {
        return infoSet;
    }



    public void setTorrentId(String torrentId) {
        torrentIdSet = true;
        this.torrentId = torrentId;
    }



    public void setName(String name) {
        nameSet = true;
        this.name = name;
    }



    public void setUploader(String uploader) {
        uploaderSet = true;
        this.uploader = uploader;
    }



    public void setSeeders(String seeders) {
        seedersSet = true;
        this.seeders = seeders;
    }



    public void setLeechers(String leechers) {
        leechersSet = true;
        this.leechers = leechers;
    }



    public void setDate(String date) {
        dateSet = true;
        this.date = date;
    }



    public void setCategory(TorrentSite.Category category) {
        categorySet = true;
        this.category = category;

    }



    public void setSize(String size) {
        sizeSet = true;
        this.size = size;
    }



    public void setMagnet(String magnet) {
        magnetSet = true;
        this.magnet = magnet;
    }



    public void setInfo(String info) {
        infoSet = true;
        this.info = info;
    }



    public void setDescription(String description) {
        descriptionSet = true;
        this.description = description;
    }



    /**
     * verified has no separate flag and stays false until set here.
     */
    public void setVerified(boolean verified){
        this.verified  = verified;
    }



    // An empty list keeps the current file names
    public void setFiles(ArrayList<String> files){
        // A non-empty list is stored by reference, not copied. A null list throws
        // NullPointerException at the size check.
        if (files.size() > 0)
            this.fileNames = files;
    }



    @Override
    public String toString() {
        // Omits magnet, info, description and file names, and labels the site as page.
        return "Torrent{" +
                "id='" + torrentId + '\'' + ", name='" + name + '\'' +
                ", seeders=" + seeders + ", leechers=" + leechers + ", category=" + category +
                ", date=" + date + ", size=" + size + ", uploader='" + uploader + '\'' +
                ", page='" + site + '\'' + '}';
    }
}
