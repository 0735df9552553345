/*
 * Holds one row of the data table as a plain mutable bean. DBDataDAO fills it field by field from
 * a cursor and reads it back to build insert and update values, and MusicDataAdapter reads it to
 * draw one list row.
 */
package com.cyravo.waverec16.lite;

public class DBData {

    /**
     * Row key. DBDataDAO.insert never writes it, so a new object keeps 0 until it is read back
     * from the table, and DBDataDAO.update uses it to pick the row to change.
     */
    private int id;
    private String filePath;
    private String title;
    /**
     * Kept as text, but MusicDataAdapter parses it with Double.valueOf, so it must hold a plain
     * number of bytes.
     */
    private String fileSize;
    private String saveTime;
    private String fileFormat;
    /**
     * Length in seconds; MusicDataAdapter splits it into hours, minutes and seconds by 60.
     */
    private int time;
    private int samplingRate;
    
    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return this.id;
    }

    public void setFilePath(String file_path) {
        this.filePath = file_path;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public void setFileSize(String file_size) {
        this.fileSize = file_size;
    }

    public String getFileSize() {
        return this.fileSize;
    }

    public void setSaveTime(String save_time) {
        this.saveTime = save_time;
    }

    public String getSaveTime() {
        return this.saveTime;
    }

    public void setFileFormat(String file_format) {
        this.fileFormat = file_format;
    }

    public String getFileFormat() {
        return this.fileFormat;
    }
    
    public void setTime(int time) {
        this.time = time;
    }
    
    public int getTime() {
        return this.time;
    }
    
    public void setSamplingRate(int rate) {
        this.samplingRate = rate;
    }
    
    public int getSamplingRate() {
        return this.samplingRate;
    }
}
