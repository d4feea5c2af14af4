/*
 * Broadcasts events to listeners held through weak references, so a listener nothing else holds
 * can be collected and is then skipped. The constructor keeps only the top byte of the event types
 * as a tag. dispatch stamps that tag over the top byte of each event id and calls every live
 * receiver with the same uptime timestamp, swallowing any exception.
 */
package com.ralletix.dsp.libdatuner_xxxverxxx;

import android.os.SystemClock;

import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class EventReceiverList {
	private LinkedList<WeakReference<EventReceiver>> receivers = new LinkedList<WeakReference<EventReceiver>>();
	int typeMask;
	private DspParams params;

	public EventReceiverList(DspParams params, int eventTypes) {
		super();
		typeMask = (0xff000000 & eventTypes);
		this.params = params;
	}

	public void clear() {
		if(null != receivers) {
			receivers.clear();
		}
	}

	public void dispatch(int eventId, double x, double y, double z) {
		try {

			if(null != receivers) {
				int count = receivers.size();
				WeakReference<EventReceiver> w;
				EventReceiver receiver;
				long now = SystemClock.uptimeMillis();
				// For example, tag 0x02000000 and id 0x11000007 give 0x02000007.
				eventId = ((0x00ffffff & eventId) | typeMask);
				for(int i = 0; i < count; i++) {
					w = receivers.get(i);
					if(null != w) {
						receiver = w.get();
						if(null != receiver) {
							receiver.onEvent(now, eventId, x, y, z);
						}
					}
				}
			}

		} catch(Exception e) { }
	}

	public void addReceiver(EventReceiver rcvr) {
		if(null != receivers) {
			synchronized(receivers) {
				WeakReference<EventReceiver> w = new WeakReference<EventReceiver>(rcvr);
				receivers.add(w);
			}
		}
	}
	
	public interface EventReceiver {
		void onEvent(long now, int eventId, double x, double y, double z);
	}
}
