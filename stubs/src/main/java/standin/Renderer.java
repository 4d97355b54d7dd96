/*
 * Stand-in for a TV's media renderer. It plays nothing: SetAVTransportURI fetches the URI over HTTP
 * and refuses it when that fails, and a clock stands for playback, ending the track (STOPPED)
 * after a length in seconds. RenderingControl keeps a volume.
 */
package standin;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.transform.Source;

import org.jupnp.model.ModelUtil;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.model.types.UnsignedIntegerTwoBytes;
import org.jupnp.support.avtransport.AVTransportErrorCode;
import org.jupnp.support.avtransport.AVTransportException;
import org.jupnp.support.avtransport.AbstractAVTransportService;
import org.jupnp.support.avtransport.lastchange.AVTransportLastChangeParser;
import org.jupnp.support.lastchange.LastChange;
import org.jupnp.support.model.DeviceCapabilities;
import org.jupnp.support.model.MediaInfo;
import org.jupnp.support.model.PositionInfo;
import org.jupnp.support.model.SeekMode;
import org.jupnp.support.model.StorageMedium;
import org.jupnp.support.model.TransportAction;
import org.jupnp.support.model.TransportInfo;
import org.jupnp.support.model.TransportSettings;
import org.jupnp.support.model.TransportState;
import org.jupnp.support.renderingcontrol.AbstractAudioRenderingControl;
import org.jupnp.support.renderingcontrol.lastchange.RenderingControlLastChangeParser;
import org.jupnp.support.model.Channel;

public class Renderer extends AbstractAVTransportService {

    private final long length;
    private String uri = "";
    /**
     * The state here is never written to LastChange, so subscribers get no event when it changes
     * and learn of it only by polling, whereas a standard AVTransport sends every change as a
     * LastChange event.
     */
    private TransportState state = TransportState.NO_MEDIA_PRESENT;
    // Seconds played before the clock last started, and when it started.
    private long played;
    private long since;
    public final Volume volume = new Volume();

    Renderer(long length) {
        // jUPnP's LastChange parsers look for their schemas where its jar has none: no validation.
        super(new LastChange(new AVTransportLastChangeParser() {
            @Override
            protected Source[] getSchemaSources() {
                return null;
            }
        }));
        this.length = length;
    }

    /** Seconds into the track; a playing track that reaches its length ends (STOPPED). */
    public synchronized long position() {
        long at = played + (state == TransportState.PLAYING ? (System.currentTimeMillis() - since) / 1000 : 0);
        if (at >= length) {
            state = TransportState.STOPPED;
            played = at = 0;
        }
        return at;
    }

    public synchronized TransportState state() {
        position();
        return state;
    }

    public synchronized String uri() {
        return uri;
    }

    @Override
    public void setAVTransportURI(UnsignedIntegerFourBytes instanceId, String currentURI, String currentURIMetaData)
            throws AVTransportException {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(currentURI).openConnection();
            c.setConnectTimeout(5000);
            int code = c.getResponseCode();
            c.disconnect();
            if (code != HttpURLConnection.HTTP_OK)
                throw new AVTransportException(AVTransportErrorCode.READ_ERROR, currentURI + ": HTTP " + code);
        } catch (java.io.IOException e) {
            throw new AVTransportException(AVTransportErrorCode.READ_ERROR, e.toString());
        }
        synchronized (this) {
            uri = currentURI;
            state = TransportState.STOPPED;
            played = 0;
        }
    }

    @Override
    public synchronized void play(UnsignedIntegerFourBytes instanceId, String speed) {
        // Play with no URI does nothing and reports no error, and the speed argument is ignored,
        // whereas a standard AVTransport refuses with an error a play it cannot make or a speed it
        // does not support.
        if (state != TransportState.PLAYING && !uri.isEmpty()) {
            state = TransportState.PLAYING;
            since = System.currentTimeMillis();
        }
    }

    @Override
    public synchronized void pause(UnsignedIntegerFourBytes instanceId) {
        // Pause is taken in any state, so even NO_MEDIA_PRESENT or STOPPED becomes
        // PAUSED_PLAYBACK, whereas the standard refuses with an error a transition the current
        // state does not allow.
        played = position();
        state = TransportState.PAUSED_PLAYBACK;
    }

    @Override
    public synchronized void stop(UnsignedIntegerFourBytes instanceId) {
        state = TransportState.STOPPED;
        played = 0;
    }

    @Override
    public synchronized void seek(UnsignedIntegerFourBytes instanceId, String unit, String target)
            throws AVTransportException {
        if (SeekMode.valueOrExceptionOf(unit) != SeekMode.REL_TIME)
            throw new AVTransportException(AVTransportErrorCode.SEEKMODE_NOT_SUPPORTED);
        played = ModelUtil.fromTimeString(target);
        since = System.currentTimeMillis();
    }

    @Override
    public synchronized PositionInfo getPositionInfo(UnsignedIntegerFourBytes instanceId) {
        String at = ModelUtil.toTimeString(position());
        return new PositionInfo(1, ModelUtil.toTimeString(length), uri, at, at);
    }

    @Override
    public TransportInfo getTransportInfo(UnsignedIntegerFourBytes instanceId) {
        return new TransportInfo(state());
    }

    @Override
    public synchronized MediaInfo getMediaInfo(UnsignedIntegerFourBytes instanceId) {
        return new MediaInfo(uri, "");
    }

    @Override
    public DeviceCapabilities getDeviceCapabilities(UnsignedIntegerFourBytes instanceId) {
        return new DeviceCapabilities(new StorageMedium[] { StorageMedium.NETWORK });
    }

    @Override
    public TransportSettings getTransportSettings(UnsignedIntegerFourBytes instanceId) {
        return new TransportSettings();
    }

    @Override
    protected TransportAction[] getCurrentTransportActions(UnsignedIntegerFourBytes instanceId) {
        return new TransportAction[] { TransportAction.Play, TransportAction.Pause, TransportAction.Stop,
                TransportAction.Seek };
    }

    @Override
    public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
        return new UnsignedIntegerFourBytes[] { getDefaultInstanceID() };
    }

    @Override
    public void setNextAVTransportURI(UnsignedIntegerFourBytes instanceId, String nextURI, String nextURIMetaData)
            throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void record(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void next(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void previous(UnsignedIntegerFourBytes instanceId) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void setPlayMode(UnsignedIntegerFourBytes instanceId, String newPlayMode) throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    @Override
    public void setRecordQualityMode(UnsignedIntegerFourBytes instanceId, String newRecordQualityMode)
            throws AVTransportException {
        throw new AVTransportException(ErrorCode.OPTIONAL_ACTION);
    }

    /** The TV's RenderingControl: one volume, one mute switch, the master channel. */
    public static class Volume extends AbstractAudioRenderingControl {
        private int volume = 50;
        private boolean mute;

        Volume() {
            super(new LastChange(new RenderingControlLastChangeParser() {
                @Override
                protected Source[] getSchemaSources() {
                    return null;
                }
            }));
        }

        public synchronized int volume() {
            return volume;
        }

        @Override
        public synchronized UnsignedIntegerTwoBytes getVolume(UnsignedIntegerFourBytes instanceId, String channelName) {
            return new UnsignedIntegerTwoBytes(volume);
        }

        @Override
        public synchronized void setVolume(UnsignedIntegerFourBytes instanceId, String channelName,
                UnsignedIntegerTwoBytes desiredVolume) {
            // Neither the instance nor the channel is checked, and the value is stored as given,
            // so every channel name sets this one volume, whereas a standard RenderingControl
            // rejects an unknown instance or channel.
            volume = desiredVolume.getValue().intValue();
        }

        @Override
        public synchronized boolean getMute(UnsignedIntegerFourBytes instanceId, String channelName) {
            return mute;
        }

        @Override
        public synchronized void setMute(UnsignedIntegerFourBytes instanceId, String channelName, boolean desiredMute) {
            mute = desiredMute;
        }

        @Override
        protected Channel[] getCurrentChannels() {
            return new Channel[] { Channel.Master };
        }

        @Override
        public UnsignedIntegerFourBytes[] getCurrentInstanceIds() {
            return new UnsignedIntegerFourBytes[] { new UnsignedIntegerFourBytes(0) };
        }
    }
}
