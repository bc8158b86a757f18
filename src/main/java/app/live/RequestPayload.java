package app.live;

/** The payload type of a request outcome built with RequestResult's four-argument constructor. */
public final class RequestPayload {
}
