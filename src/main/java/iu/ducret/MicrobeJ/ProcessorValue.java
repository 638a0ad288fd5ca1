package iu.ducret.MicrobeJ;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Straightened images of an object, laid out profile by profile: profile r holds
 * images[r * n .. r * n + n - 1] with n = images.length / profileCount (channels, then curvature
 * and width). The cell shows the first image of the selected profile; its images are read by
 * name (ch1, curvature, ...).
 */
public class ProcessorValue extends AbstractValue {

    private static final long serialVersionUID = 1L;
    private final ImProcessor[] images;
    private final int profile, perProfile;

    public ProcessorValue(int profile, ImProcessor[] images, int profileCount) {
        this.images = images != null ? Arrays.copyOf(images, images.length) : new ImProcessor[0];
        // 6 images and 2 profiles give 3 per profile, and profile 1 holds images 3 to 5. With 7
        // images, image 6 is never reached. A count of 0 or less treats all images as one profile.
        this.perProfile = profileCount > 0 ? this.images.length / profileCount : this.images.length;
        this.profile = profile;
        set(firstImage());
    }

    private ImProcessor getImage(int i) {
        int k = profile * perProfile + i;
        // An index or profile out of range gives null, not an exception.
        return i >= 0 && i < perProfile && k >= 0 && k < images.length ? images[k] : null;
    }

    private ImProcessor firstImage() {
        // Skips null slots; null when the profile holds no image.
        for (int i = 0; i < perProfile; i++)
            if (getImage(i) != null)
                return getImage(i);
        return null;
    }

    @Override
    public Object get(String key) {
        for (int i = 0; i < perProfile; i++) {
            ImProcessor ip = getImage(i);
            // If two images share a name, the first one wins; unnamed images cannot be looked up.
            if (ip != null && ip.getName() != null && ip.getName().equals(key))
                return ip;
        }
        return super.get(key);
    }

    @Override
    public String[] getLabels() {
        ArrayList<String> labels = new ArrayList<>();
        for (int i = 0; i < perProfile; i++) {
            ImProcessor ip = getImage(i);
            if (ip != null && ip.getName() != null)
                labels.add(ip.getName());
        }
        return labels.toArray(new String[0]);
    }
}
