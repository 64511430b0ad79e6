/*
 * Stand-in for the phone framework's AudioManager.setParameters (stubs/host), which takes
 * "key=value" pairs with or without a closing ';'; Robolectric's own asks for the ';'. Named in
 * src/test/resources/robolectric.properties.
 */
package framework;

import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;

@Implements(AudioManager.class)
public class AudioParameters extends ShadowAudioManager {
    @Implementation
    @Override protected void setParameters(String keyValuePairs) {
        super.setParameters(keyValuePairs.endsWith(";") ? keyValuePairs : keyValuePairs + ";");
    }
}
