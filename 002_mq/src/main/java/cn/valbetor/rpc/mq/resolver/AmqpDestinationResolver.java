/*
 * Maps MQ queue names to service names through a Properties lookup, keeping the queue name when no
 * usable mapping exists; it only supports the MQ protocol.
 */
package cn.valbetor.rpc.mq.resolver;

import cn.valbetor.rpc.common.DestinationResolver;
import cn.valbetor.rpc.common.RPCProtocol;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class AmqpDestinationResolver implements DestinationResolver {

	private Logger logger = LoggerFactory.getLogger(getClass());

	// 参数映射表
	private Properties namingMap;
	
	public AmqpDestinationResolver(Properties namingMap) {
		this.namingMap = namingMap;
	}
		
	@Override
	public String getServiceNameByKey(String queueName) {
		String name = namingMap.getProperty(queueName);
        // A blank or whitespace-only value counts as unmapped, so "orders" mapped to "  " still
        // returns "orders".
        if(StringUtils.hasText(name)) {
        	queueName = name;
        }
        return queueName;

	}

	@Override
	public boolean isSupport(RPCProtocol protocol) {
		return protocol.equals(RPCProtocol.MQ);
	}

	@Override
	public String getPropertyByKey(String key) {
		// Returns null for an absent key, with no fallback.
		return namingMap.getProperty(key);
	}

}
