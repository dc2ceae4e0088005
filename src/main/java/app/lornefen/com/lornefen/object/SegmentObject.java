/*
 * Plain data holder for one segment: the constructor copies its eight arguments into public
 * mutable fields without checks, so any of them may be null.
 */
package app.lornefen.com.lornefen.object;

public class SegmentObject {
    public String id;
    public String title;
    public String description;
    public String image;
    public String video;
    /**
     * Rep counts are held as strings, not numbers.
     */
    public String repsCompleted;
    public String repsNeeded;
    public Boolean isChallenge;

    public SegmentObject(String pId, String pTitle, String pDescription, String pImage, String pVideo, String pRepsCompleted, String pRepsNeeded, Boolean pIsChallenge) {
        id = pId;
        title = pTitle;
        description = pDescription;
        image = pImage;
        video = pVideo;
        repsCompleted = pRepsCompleted;
        repsNeeded = pRepsNeeded;
        isChallenge = pIsChallenge;
    }
}
