package az.bob.vkvideodown.model;

/**
 * One video album: its id, title, cover photo address and owner id, as the album lists show them.
 */
public class AlbumVK {

    private String AlbumID;
    private String AlbumTitle;
    private String AlbumPhoto;
    private String OwnerID;

    public String getAlbumID() {
        return AlbumID;
    }

    public void setAlbumID(String albumID) {
        AlbumID = albumID;
    }

    public String getAlbumTitle() {
        return AlbumTitle;
    }

    public void setAlbumTitle(String albumTitle) {
        AlbumTitle = albumTitle;
    }

    public String getAlbumPhoto() {
        return AlbumPhoto;
    }

    public void setAlbumPhoto(String albumPhoto) {
        AlbumPhoto = albumPhoto;
    }

    public String getOwnerID() {
        return OwnerID;
    }

    public void setOwnerID(String ownerID) {
        OwnerID = ownerID;
    }
}
