/*
 * Part of the MMAPI stand-in for the JVM host: MicroEmulator's player of sampled sound with the VolumeControl that player lacks. The sound is held
 * until start, then handed to that player as 16-bit PCM whose samples are scaled by the level in force
 * (0 when muted). A sound Java Sound cannot decode goes as it came.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/**
 * Volume is applied only once, when start first runs: the sound is then handed over and cleared.
 * After that, setLevel and setMute change only what getLevel and isMuted report, whereas in MMAPI
 * they change the sound that is playing at once.
 */
final class VolumeAudioPlayer extends SampledAudioPlayer implements VolumeControl {

    private byte[] sound;
    private String type;
    private int level = 100;
    private boolean muted;

    public boolean open(InputStream stream, String type) {
        try {
            this.sound = read(stream);
            this.type = type;
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public void start() throws MediaException {
        if (sound != null) {
            super.open(new ByteArrayInputStream(scaled(sound)), type);
            sound = null;
        }
        super.start();
    }

    public Control getControl(String name) {
        return "VolumeControl".equals(name) || VolumeControl.class.getName().equals(name) ? this : null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public int setLevel(int level) {
        this.level = Math.max(0, Math.min(100, level));
        return this.level;
    }

    public int getLevel() {
        return level;
    }

    public void setMute(boolean muted) {
        this.muted = muted;
    }

    public boolean isMuted() {
        return muted;
    }

    private byte[] scaled(byte[] data) {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            AudioFormat pcm = new AudioFormat(in.getFormat().getSampleRate(), 16, in.getFormat().getChannels(),
                    true, false);
            byte[] samples = read(AudioSystem.getAudioInputStream(pcm, in));
            int gain = muted ? 0 : level;
            for (int i = 0; i + 1 < samples.length; i += 2) {
                int sample = (short) ((samples[i] & 0xff) | (samples[i + 1] << 8)) * gain / 100;
                samples[i] = (byte) sample;
                samples[i + 1] = (byte) (sample >> 8);
            }
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(samples), pcm,
                    samples.length / pcm.getFrameSize()), AudioFileFormat.Type.WAVE, wav);
            return wav.toByteArray();
        } catch (Exception e) {
            return data;
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
