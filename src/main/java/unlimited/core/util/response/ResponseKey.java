package unlimited.core.util.response;

/**
 * A unique object associated with a pending response.
 * Consists of the request's long messageID and its timeout.
 * The timeout monitor task expires unreceived responses by sending them to the timedOut lookup
 * and terminating the getter's wait.
 */
public class ResponseKey { 
	Long requestId;
	Long timeoutMillis;
	
	public ResponseKey(Long requestId, Long timeoutMillis) {
		this.requestId = requestId;
		this.timeoutMillis = timeoutMillis;
	}
	
	public ResponseKey(Long requestId) {
		this(requestId, Long.MAX_VALUE);
	}

	protected Long getTimeoutMillis() {
		return timeoutMillis;
	}

	@Override
	public String toString() {
		return "ResponseKey [ID=" + requestId + ", timeout=" + timeoutMillis + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((requestId == null) ? 0 : requestId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ResponseKey other = (ResponseKey) obj;
		if (this.requestId == null) {
			if (other.requestId != null)
				return false;
		} else if (!this.requestId.equals(other.requestId))
			return false;
		return true;
	}

	/**
	 * Zero, negative or Long.MAX_VALUE (the one-argument default) means no expiry is scheduled.
	 */
	public boolean hasTimeout() {
		return timeoutMillis > 0 && timeoutMillis < Long.MAX_VALUE;
	}
	
}
