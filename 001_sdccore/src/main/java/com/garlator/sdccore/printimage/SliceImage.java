/*
 * Loads images from a fixed directory. getLogo and getCompanyUs read a named PNG fully into memory
 * and decode it, printing a message and returning null on any failure. getImage resolves an enum
 * entry's file name to a file URL and lets ImageIO errors reach the caller.
 */
package com.garlator.sdccore.printimage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

public class SliceImage {
    /**
     * The URL of the file at the same path getLogo and getCompanyUs read.
     */
    private static URL getURL(String imageName) throws MalformedURLException {

            String strPath = "C:\\MasterLPFR\\" + imageName;
            return Paths.get(strPath).toUri().toURL();


    }

    public static BufferedImage getLogo() {
        try {
            String strPath = "C:\\MasterLPFR\\logo.png";

            // Citanje slike iz datoteke
            byte[] imageData = Files.readAllBytes(Paths.get(strPath));
            ByteArrayInputStream bais = new ByteArrayInputStream(imageData);

            // ImageIO returns null when no installed reader recognizes the bytes, so callers get
            // null both for that case and for read errors.
            return ImageIO.read(bais);
        } catch (Exception exception) {
            System.out.println("problem pri citanju logoa");
        }
        return null;
    }

    public static BufferedImage getCompanyUs() {
        try {
            String strPath = "C:\\MasterLPFR\\tmasterfiskalfinal.png";

            // Citanje slike iz datoteke
            byte[] imageData = Files.readAllBytes(Paths.get(strPath));
            ByteArrayInputStream bais = new ByteArrayInputStream(imageData);

            return ImageIO.read(bais);
        } catch (Exception exception) {
            System.out.println("problem pri citanju logoa");
        }
        return null;
    }

    /**
     * Each constant holds a file name that getImage looks up in the same directory; one constant
     * is defined.
     */
    public enum sampleImages{

        big_image_576("tmasterfiskalfinal.png");
        public String imageName;
        sampleImages(String imageName){
            this.imageName = imageName;
        }
    }

    public static BufferedImage getImage(sampleImages image) throws IOException {

        URL url = getURL(image.imageName);

        // Unlike getLogo, a missing or unreadable file here raises IOException instead of
        // returning null.
        return ImageIO.read(url);
    }



}
