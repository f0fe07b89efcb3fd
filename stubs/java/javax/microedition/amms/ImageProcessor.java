/*
 * Part of the JSR-234 (AMMS) stand-in for the JVM host: the image processor GlobalManager gives.
 * It decodes the input with javax.imageio, scales (and rotates) it to the target size and encodes
 * it in the format asked, for example JPEG at the quality asked.
 */
package javax.microedition.amms;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.microedition.amms.control.ImageFormatControl;
import javax.microedition.amms.control.imageeffect.ImageTransformControl;
import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

/**
 * Converts one image between formats. setInput and setOutput give the streams, getControl returns
 * this same object as both the format and the transform control, and complete draws and writes the
 * result. The input is decoded with javax.imageio once, on the first call that needs it, and kept
 * until setInput is called again. Unreadable input leaves the source null, so both sizes are -1
 * and complete throws. complete scales to the target size (or the source size), rotates about the
 * centre, and encodes with the first ImageIO writer for the format.
 */
final class ImageProcessor implements MediaProcessor, ImageFormatControl, ImageTransformControl {

    private InputStream input;
    private int inputLength;
    private OutputStream output;
    private BufferedImage source;
    private String format = "image/jpeg";
    private int quality = -1;
    private int targetWidth = -1;
    private int targetHeight = -1;
    private int rotation;

    public void setInput(InputStream input, int length) {
        this.input = input;
        this.inputLength = length;
        this.source = null;
    }

    public void setOutput(OutputStream output) {
        this.output = output;
    }

    public Control getControl(String controlType) {
        if ("javax.microedition.amms.control.ImageFormatControl".equals(controlType)
                || "javax.microedition.amms.control.imageeffect.ImageTransformControl".equals(controlType)) {
            return this;
        }
        return null;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public int setParameter(String parameter, int value) {
        if ("quality".equals(parameter)) {
            quality = Math.max(0, Math.min(100, value));
            return quality;
        }
        return -1;
    }

    /** "version type" picks a variant of the format; every JPEG variant is written as JFIF. */
    public void setParameter(String parameter, String value) {
    }

    public int getSourceWidth() {
        BufferedImage image = decode();
        return image == null ? -1 : image.getWidth();
    }

    public int getSourceHeight() {
        BufferedImage image = decode();
        return image == null ? -1 : image.getHeight();
    }

    public void setTargetSize(int width, int height, int rotation) {
        this.targetWidth = width;
        this.targetHeight = height;
        this.rotation = ((rotation % 360) + 360) % 360;
    }

    public void complete() throws MediaException {
        BufferedImage image = decode();
        if (image == null) throw new MediaException("input is not a readable image");
        if (output == null) throw new MediaException("no output set");
        int width = targetWidth > 0 ? targetWidth : image.getWidth();
        int height = targetHeight > 0 ? targetHeight : image.getHeight();
        boolean quarterTurn = rotation == 90 || rotation == 270;
        // The target size is that of the output image, so a quarter turn draws the source into the
        // swapped size first.
        int drawWidth = quarterTurn ? height : width;
        int drawHeight = quarterTurn ? width : height;
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = result.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        AffineTransform transform = new AffineTransform();
        transform.translate(width / 2.0, height / 2.0);
        transform.rotate(Math.toRadians(rotation));
        transform.translate(-drawWidth / 2.0, -drawHeight / 2.0);
        g.setTransform(transform);
        g.drawImage(image, 0, 0, drawWidth, drawHeight, null);
        g.dispose();
        try {
            encode(result);
        } catch (IOException e) {
            throw new MediaException(e.toString());
        }
    }

    private void encode(BufferedImage image) throws IOException, MediaException {
        String type = format.startsWith("image/") ? format.substring(6) : format;
        Iterator writers = ImageIO.getImageWritersByMIMEType(format);
        if (!writers.hasNext()) writers = ImageIO.getImageWritersByFormatName(type);
        if (!writers.hasNext()) throw new MediaException("unsupported format: " + format);
        ImageWriter writer = (ImageWriter) writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (quality >= 0 && param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(quality / 100f);
        }
        ImageOutputStream out = ImageIO.createImageOutputStream(output);
        try {
            writer.setOutput(out);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
            out.close();
        }
    }

    private BufferedImage decode() {
        if (source == null && input != null) {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int left = inputLength < 0 ? Integer.MAX_VALUE : inputLength;
                int n;
                while (left > 0 && (n = input.read(buffer, 0, Math.min(buffer.length, left))) > 0) {
                    bytes.write(buffer, 0, n);
                    left -= n;
                }
                input = null;
                source = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
            } catch (IOException e) {
                input = null;
            }
        }
        return source;
    }
}
