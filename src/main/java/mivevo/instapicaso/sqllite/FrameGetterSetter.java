package mivevo.instapicaso.sqllite;

/**
 * One frame of the catalog: its key, its category's priority, its photo count and its type letter.
 */
public class FrameGetterSetter {
    private String name, category, photo, type;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
