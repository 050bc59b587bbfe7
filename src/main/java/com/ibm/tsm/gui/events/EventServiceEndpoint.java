package com.ibm.tsm.gui.events;

/**
 * The WebSocket endpoint through which browser clients get the events of the EventService.
 */
public class EventServiceEndpoint {
	private static EventService eventService;

	public static void setEventService(EventService service) {
		eventService = service;
	}
}
