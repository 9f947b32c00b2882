package org.nortanor.ant.client;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The mapper that the Jackson provider asks for. The service's answers carry more properties than
 * the message classes read, so unknown properties are skipped.
 */
@Provider
public class ObjectMapperProvider implements ContextResolver<ObjectMapper> {

	/**
	 * A single mapper serves every type. Without this feature turned off, any property the message
	 * classes lack would fail the read.
	 */
	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	/**
	 * The type is ignored: every class gets the same mapper.
	 */
	public ObjectMapper getContext(Class<?> type) {
		return mapper;
	}
}
