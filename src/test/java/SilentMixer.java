/*
 * Gives Java Sound one mixer, named "silent", built from dynamic proxies; it supports only Clip
 * lines and hands out a new proxy clip from getLine. Any method without its own case returns
 * false, 0, 0L or 0f by its return type and null otherwise, so opening, starting and stopping a
 * clip do nothing.
 */
import java.lang.reflect.Proxy;

import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for the phone's speaker, for machines without a sound card: a Java Sound mixer whose
 * clips accept every call and play nothing, so MicroEmulator's players can start and stop.
 */
public class SilentMixer extends MixerProvider {
	private static final Mixer.Info INFO = new Mixer.Info("silent", "tests", "plays nothing", "1") {
	};
	private static final Line.Info[] CLIPS = { new Line.Info(Clip.class) };

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	public Mixer getMixer(Mixer.Info info) {
		return (Mixer) stand(Mixer.class);
	}

	private static Object stand(Class<?> type) {
		return Proxy.newProxyInstance(SilentMixer.class.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			switch (method.getName()) {
				case "getMixerInfo":
					return INFO;
				case "isLineSupported":
					return ((Line.Info) args[0]).getLineClass() == Clip.class;
				case "getLine":
					return stand(Clip.class);
				case "getSourceLineInfo":
					return CLIPS;
				case "getTargetLineInfo":
					return new Line.Info[0];
				case "getSourceLines":
				case "getTargetLines":
					return new Line[0];
				case "getControls":
					return new Control[0];
				case "getMaxLines":
					// -1 is Java Sound's AudioSystem.NOT_SPECIFIED, meaning no fixed number of
					// lines.
					return -1;
				case "hashCode":
					// Identity hash and identity equality keep each proxy equal only to itself,
					// where the fall-through would give 0 and false.
					return System.identityHashCode(self);
				case "equals":
					return self == args[0];
			}
			Class<?> result = method.getReturnType();
			if (result == boolean.class) {
				return false;
			}
			if (result == int.class) {
				return 0;
			}
			if (result == long.class) {
				return 0L;
			}
			return result == float.class ? (Object) 0f : null;
		});
	}
}
