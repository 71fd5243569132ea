/*
 * Copies 33 values from a RoleRecord at construction: 24 strings by reference, and 3 shorts and 6
 * bytes by value, so later changes to the record's primitive fields are not seen here. The mapping
 * does not follow field numbers: subtitle takes stringField3 while author takes stringField2, and
 * the byte fields split into flagA to flagC and levelA to levelC. A null record throws at the
 * first read.
 */
package unnamed;

public final class ContactRequest {

    public String title;
    public String subtitle;
    public String author;
    public String publisher;
    public String isbn;
    public String edition;
    public short year;
    public short pages;
    public String language;
    public String series;
    public String genre;
    public String format;
    public String summary;
    public String notes;
    public String url;
    public String coverUrl;
    public String sourceName;
    public String status;
    public String tags;
    public short rating;
    public String created;
    public String modified;
    public String owner;
    public String category;
    public String region;
    public String code;
    public byte flagA;
    public byte flagB;
    public byte flagC;
    public String remarks;
    public byte levelA;
    public byte levelB;
    public byte levelC;

    public ContactRequest(RoleRecord record) {
        this.title = record.stringField1;
        this.subtitle = record.stringField3;
        this.author = record.stringField2;
        this.publisher = record.stringField4;
        this.isbn = record.stringField5;
        this.edition = record.stringField6;
        // Shorts come from fields 4, 5 and 3, in that order.
        this.year = record.shortField4;
        this.pages = record.shortField5;
        this.language = record.stringField7;
        this.series = record.stringField8;
        this.genre = record.stringField9;
        this.format = record.stringField10;
        this.summary = record.stringField11;
        this.notes = record.stringField12;
        this.url = record.stringField13;
        this.coverUrl = record.stringField14;
        this.sourceName = record.stringField15;
        this.status = record.stringField16;
        this.tags = record.stringField17;
        this.rating = record.shortField3;
        this.created = record.stringField18;
        this.modified = record.stringField19;
        this.owner = record.stringField20;
        this.category = record.stringField21;
        this.region = record.stringField22;
        this.code = record.stringField23;
        this.flagA = record.byteField1;
        this.flagB = record.byteField2;
        this.flagC = record.byteField3;
        this.remarks = record.stringField24;
        this.levelA = record.byteField4;
        this.levelB = record.byteField5;
        this.levelC = record.byteField6;
    }
}
