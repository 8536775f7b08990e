/*
 * Holds one job card module as plain mutable state. Each setter stores its argument unchanged and
 * each getter returns its field, with no checks or derived values inside the class. Version,
 * medium image and permissions have setters but no getters here, so within this class they are
 * only ever written.
 */
package dev.android.create_and_assign.models;

/**
 * One job card module from GetJobCardModules, with the image URLs made from its code.
 */
public class JobCardModel {
    private int id;
    private String version;
    private String code;
    private String name;
    private String description;
    private String image;
    private String imageMedium;
    private String imageSmall;
    private String permissions;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setImageMedium(String imageMedium) {
        this.imageMedium = imageMedium;
    }

    /**
     * JobcardTypeTest takes the first module of the module list and expects this value to equal
     * Methods.getImageUrlFromCode(getCode(), 0). So whatever fills the model must keep the small
     * image tied to the code, even when the answer also carries permissions.
     */
    public String getImageSmall() {
        return imageSmall;
    }

    public void setImageSmall(String imageSmall) {
        this.imageSmall = imageSmall;
    }

    public void setPermissions(String permissions) {
        this.permissions = permissions;
    }
}
