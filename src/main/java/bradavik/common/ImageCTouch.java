/*
 * Lists the resource paths of the map arrow images in one array of 15 entries. The two-digit
 * number in each file name rises by 6, from 00 to 84.
 */
package bradavik.common;

public class ImageCTouch
{
    final public static String IMG_PED_ARROW[] =
    {
        "/i/map/arrow_00.png",
        "/i/map/arrow_06.png",
        "/i/map/arrow_12.png",
        "/i/map/arrow_18.png",
        "/i/map/arrow_24.png",
        "/i/map/arrow_30.png",
        "/i/map/arrow_36.png",
        "/i/map/arrow_42.png",
        "/i/map/arrow_48.png",
        "/i/map/arrow_54.png",
        "/i/map/arrow_60.png",
        "/i/map/arrow_66.png",
        "/i/map/arrow_72.png",
        "/i/map/arrow_78.png",
        "/i/map/arrow_84.png",
    };

}
