/*
 * Converts RPC payloads to and from JSON AMQP messages and carries the caller's thread-local
 * context across the broker in headers. On send, createMessage copies organization and user
 * details into headers and serializes the object as null-free JSON. On receive, fromMessage writes
 * those headers into the receiving thread's context. It then decodes a JSON body into a
 * RemoteInvocation or RemoteInvocationResult, depending on the position header.
 */
package cn.valbetor.rpc.mq.converter;

import cn.valbetor.common.KC;
import cn.valbetor.rpc.common.RPCContants;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.support.converter.MessageConversionException;
import org.springframework.amqp.support.converter.SimpleMessageConverter;
import org.springframework.remoting.support.RemoteInvocation;
import org.springframework.remoting.support.RemoteInvocationResult;

public class AmqpMessageConverter extends SimpleMessageConverter {
    
    private Logger logger = LoggerFactory.getLogger(getClass());

    @Override
    protected Message createMessage(Object object, MessageProperties messageProperties) throws MessageConversionException {
        messageProperties.setHeader("_kite.org", KC.threadLocal.getCurrentOrg());
        messageProperties.setHeader("_kite.txnid", "_txnId");
        String username = KC.threadLocal.getUserName();
        // User name, user id and login id headers are set only when present, so a receiver finds
        // them missing rather than null-valued.
        if(username != null){
            messageProperties.setHeader("_kite.username", username);
        }
        String userId = KC.threadLocal.getUserId();
        if(userId != null){
            messageProperties.setHeader("_kite.userid", userId);
        }
        String loginId = KC.threadLocal.getLoginId();
        if(loginId != null){
            messageProperties.setHeader("_kite.loginid", loginId);
        }
        byte[] bytes = null;
        try {
            // Any serialization or encoding failure is logged and rethrown as
            // MessageConversionException, so no message is built.
            String jsonStr = KC.json.serializerNoNull(object);
            bytes = jsonStr.getBytes(RPCContants.DEFAULT_CHARSET);
            logger.trace("消息内容完成串行化，字符集编码为{}，消息内容为{}",RPCContants.DEFAULT_CHARSET,jsonStr);
        } catch (Exception e) {
            logger.error("消息内容串行化失败！",e);
            throw new MessageConversionException("failed to convert to JSON Message content",e);
        }

        // No content encoding is set, so fromMessage decodes the body with DEFAULT_CHARSET, the
        // same charset used here.
        messageProperties.setContentType("application/json");
        if (bytes != null) {
            messageProperties.setContentLength(bytes.length);
        }
        return new Message(bytes, messageProperties);
    }

    @Override
    public Object fromMessage(Message message) throws MessageConversionException {

        if(message!=null) {
            // 获取message中不同的标记
            Map<String, Object> headers = message.getMessageProperties().getHeaders();
            // Headers absent from the message are read as null and passed to the setters as null.
            KC.threadLocal.setCurrentOrg((String) headers.get("_kite.org"));
            KC.threadLocal.setUserName((String) headers.get("_kite.username"));
            KC.threadLocal.setUserId((String) headers.get("_kite.userid"));
            KC.threadLocal.setLoginId((String) headers.get("_kite.loginid"));
            KC.threadLocal.setProperties(RPCContants.SERVICE_ID,((String) headers.get(RPCContants.SERVICE_ID)));
        }
        
        Object content = null;
        MessageProperties properties = message.getMessageProperties();
        if (properties != null) {
            String contentType = properties.getContentType();
            // 只支持JSON序列化
            if (contentType != null && contentType.equals("application/json")) {
                String encoding = properties.getContentEncoding();
                if (encoding == null) {
                    encoding = RPCContants.DEFAULT_CHARSET;
                }
                try {
                    String jsonStr = new String(message.getBody(), encoding);
                    logger.debug("消息内容为{}", jsonStr);
                    String position = (String)properties.getHeaders().get("position");
                    // 客户端调用时，mq返回的是RemoteInvocationResult对象，需要转为RemoteInvocationResult对象
                    if ("consumer".equals(position)) {
                        content = KC.json.reSerializerNoType(jsonStr, RemoteInvocationResult.class);
                        // 服务端是生产者，需要拿到RemoteInvocation对象
                    } else if ("producer".equals(position)) {
                        content = KC.json.reSerializerNoType(jsonStr, RemoteInvocation.class);
                    }
                    return content;
                } catch (Exception e) {
                    throw new MessageConversionException("failed to convert JSON Message content", e);
                }
            }

        }
        // Non-JSON bodies and messages without properties are handled by SimpleMessageConverter.
        return super.fromMessage(message);
    }
}
