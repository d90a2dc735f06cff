package de.greenrobot.ui;

import de.greenrobot.MyLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Maps exceptions to message IDs which can be visible to users.
 */
public class ExceptionMapping {

	public static class Config {
		public final int defaultTitleResId;
		public final int defaultMsgResId;
		public final int defaultIconResId;
		/**
		 * Keys are Throwable classes, so all keys matching one class lie on its superclass chain
		 * and the closest one wins regardless of HashMap order.
		 */
		public final Map<Class<? extends Throwable>, FailureInfo> throwableMap;

		/**
		 * 
		 * @param defaultTitleResId
		 *            0 to not set a default title for exceptions with no specific mapping
		 * @param defaultMsgResId
		 *            Message if no more specific exception type mapping is found.
		 * @param defaultIconResId
		 *            Icon if no more specific exception type mapping is found.
		 */
		public Config(int defaultTitleResId, int defaultMsgResId, int defaultIconResId) {
			this.defaultTitleResId = defaultTitleResId;
			this.defaultMsgResId = defaultMsgResId;
			this.defaultIconResId = defaultIconResId;
			this.throwableMap = new HashMap<Class<? extends Throwable>, FailureInfo>();
		}

		/**
		 * Mapping the same class again replaces the earlier entry. Zero ids fall back to the
		 * Config defaults at lookup time.
		 */
		public Config putMapping(Class<? extends Throwable> clazz, int msgId) {
			throwableMap.put(clazz, new FailureInfo(msgId, 0, 0, false, false));
			return this;
		}

		public Config putMapping(Class<? extends Throwable> clazz, int msgId, int titleResId) {
			throwableMap.put(clazz, new FailureInfo(msgId, titleResId, 0, false, false));
			return this;
		}

		/**
		 * @param clazz
		 *            The superclass for the exceptions to map
		 * @param msgId
		 *            Message ID to use if there is no more specific subclass of exceptionClass mapped. Use 0 to fall
		 *            back to the defaultMsgResId
		 * @param iconResId
		 *            Icon to use if there is no more specific subclass of exceptionClass mapped. Use 0 to fall back to
		 *            the defaultIconResId.
		 * @param finishUi
		 *            If true, indicate that the UI should be finished. Must be handled by the UI itself.
		 */
		public Config putMapping(Class<? extends Throwable> clazz, int msgId, int titleResId, int iconResId,
				boolean finishUi) {
			throwableMap.put(clazz, new FailureInfo(msgId, titleResId, iconResId, finishUi, false));
			return this;
		}

		/**
		 * @param clazz
		 *            The superclass for the exceptions to map
		 * @param msgId
		 *            Message ID to use if there is no more specific subclass of exceptionClass mapped. Use 0 to fall
		 *            back to the defaultMsgResId
		 * @param iconResId
		 *            Icon to use if there is no more specific subclass of exceptionClass mapped. Use 0 to fall back to
		 *            the defaultIconResId.
		 * @param finishUi
		 *            If true, indicate that the UI should be finished. Must be handled by the UI itself.
		 * @param skipFailureUi
		 *            If true, indicate that the failure UI should not be shown. This should allow for "quiet"
		 *            exceptions.
		 */
		public Config putMapping(Class<? extends Throwable> clazz, int msgId, int titleResId, int iconResId,
				boolean finishUi, boolean skipFailureUi) {
			throwableMap.put(clazz, new FailureInfo(msgId, titleResId, iconResId, finishUi, skipFailureUi));
			return this;
		}

		/**
		 * All ids are 0, so lookups fill them from the defaults; only the skip flag is specific.
		 */
		public Config putMappingSkipFailureUi(Class<? extends Throwable> clazz) {
			throwableMap.put(clazz, new FailureInfo(0, 0, 0, false, true));
			return this;
		}
	}

	public static class MappingResult {
		/** The throwable passed into mapThrowable. */
		public final Throwable rootThrowable;
		/** The throwable that got matched for this mapping result. */
		public final Throwable matchedThrowable;
		public final FailureInfo info;

		public MappingResult(Throwable rootThrowable, Throwable matchedThrowable, FailureInfo info) {
			super();
			this.rootThrowable = rootThrowable;
			this.matchedThrowable = matchedThrowable;
			this.info = info;
		}
	}

	public static class FailureInfo {
		public final int msgResId;
		public final int titleResId;
		public final int iconResId;
		public final boolean finishUi;
		public final boolean skipFailureUi;

		public FailureInfo(int msgResId, int titleResId, int iconResId, boolean finishUi, boolean skipFailureUi) {
			super();
			this.msgResId = msgResId;
			this.titleResId = titleResId;
			this.iconResId = iconResId;
			this.finishUi = finishUi;
			this.skipFailureUi = skipFailureUi;
		}
	}

	protected final Config config;
	/**
	 * Built once, and returned when neither the throwable nor any of its causes has a mapping.
	 */
	protected final FailureInfo defaultFailureInfo;

	public ExceptionMapping(Config config) {
		this.config = config;
		defaultFailureInfo = new FailureInfo(config.defaultMsgResId, config.defaultTitleResId, config.defaultIconResId,
				false, false);
	}

	/**
	 * Walks the cause chain and returns the first mapped throwable. For example, if A is caused by
	 * a mapped B, the result has root A and matched B.
	 */
	public MappingResult mapThrowable(Throwable throwable) {
		Throwable throwableToCheck = throwable;
		// Caps the walk at 50 throwables. The loop condition only detects a cause chain that leads
		// back to the root itself, so this cap ends any other cycle.
		int depthToGo = 50;
		MappingResult entry;
		do {
			entry = mapThrowableFlat(throwable, throwableToCheck);
			if (entry != null) {
				return entry;
			}
			throwableToCheck = throwableToCheck.getCause();
		} while (--depthToGo > 0 && throwableToCheck != throwable && throwableToCheck != null);
		MyLog.d("No specific message ressource ID found for " + throwable);
		// A null matchedThrowable marks the default result.
		entry = new MappingResult(throwable, null, defaultFailureInfo);
		return entry;
	}

	/**
	 * Returns null when neither the class nor any superclass is mapped, so that the caller moves
	 * on to the cause.
	 */
	protected MappingResult mapThrowableFlat(Throwable rootThrowable, Throwable throwable) {
		Class<? extends Throwable> throwableClass = throwable.getClass();
		// An exact class match takes priority over any superclass mapping.
		FailureInfo info = config.throwableMap.get(throwableClass);
		if (info == null) {
			// No complete match, check superclasses as a fallback
			// Note that the most specific superclass gets used
			Class<? extends Throwable> closestClass = null;
			Set<Map.Entry<Class<? extends Throwable>, FailureInfo>> mappings = config.throwableMap.entrySet();
			for (Map.Entry<Class<? extends Throwable>, FailureInfo> mapping : mappings) {
				Class<? extends Throwable> candidate = mapping.getKey();
				// Keeps the candidate only if it is a subclass of the best match so far, so a
				// subclass mapping beats one for its parent.
				if (candidate.isAssignableFrom(throwableClass)
						&& (closestClass == null || closestClass.isAssignableFrom(candidate))) {
					closestClass = candidate;
					info = mapping.getValue();
				}
			}
		}
		MappingResult result;
		if (info == null) {
			result = null;
		} else {
			// Copies only when at least one 0 would really be replaced, so the stored mapping
			// itself is never changed. For example, (msg 0, title 5, icon 0) with defaults (msg 7,
			// icon 0) becomes (7, 5, 0).
			if ((info.msgResId == 0 && config.defaultMsgResId != 0)
					|| (info.titleResId == 0 && config.defaultTitleResId != 0)
					|| (info.iconResId == 0 && config.defaultIconResId != 0)) {

				int msgResId;
				if (info.msgResId != 0) {
					msgResId = info.msgResId;
				} else {
					msgResId = config.defaultMsgResId;
				}
				int titleResId;
				if (info.titleResId != 0) {
					titleResId = info.titleResId;
				} else {
					titleResId = config.defaultTitleResId;
				}
				int iconResId;
				if (info.iconResId != 0) {
					iconResId = info.iconResId;
				} else {
					iconResId = config.defaultIconResId;
				}

				// finishUi and skipFailureUi always come from the mapping, never from the
				// defaults.
				info = new FailureInfo(msgResId, titleResId, iconResId, info.finishUi, info.skipFailureUi);
			}
			result = new MappingResult(rootThrowable, throwable, info);
		}
		return result;
	}
}
