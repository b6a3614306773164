package com.hp.jcore.eventserver;

import java.io.Serializable;

/**
 * An event of a category, with its id and data.
 */
public class SEvent implements Serializable {
	private String m_category;
	private long m_eventId;
	private Object m_data;

	public SEvent(String category, long eventId, Object data) {
		m_category = category;
		m_eventId = eventId;
		m_data = data;
	}

	public String getCategory() {
		return m_category;
	}

	public long getEventId() {
		return m_eventId;
	}

	public Object getData() {
		return m_data;
	}
}
