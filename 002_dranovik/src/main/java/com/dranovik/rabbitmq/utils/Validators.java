/*
 * Checks message text before it is sent, rejecting an empty body or one whose UTF-8 size exceeds
 * the configured limit.
 */
package com.dranovik.rabbitmq.utils;

import com.dranovik.esb.common.simple.constant.enums.MqDeclare;
import com.dranovik.esb.container.SdkClientBaseContainer;
import com.dranovik.esb.exception.MqValidationException;
import com.dranovik.esb.utils.StringUtils;

import java.nio.charset.StandardCharsets;

public class Validators {

    /**
     * The fallback limit in bytes, which also serves as the lowest limit allowed.
     */
    public static long defaultMaxMessageSize = 4194304L;

    public static void checkMessage(String msg) throws MqValidationException {
        Long maxMessageSize = SdkClientBaseContainer.MAX_MESSAGE_SIZE.get(MqDeclare.SDK_NOTICE_MESSAGE_MAXSIZE_TAG.name);
        // The configured value counts only if it is at least the default: a configured 1000000
        // becomes 4194304, while 8388608 stays 8388608.
        if (maxMessageSize == null || maxMessageSize < defaultMaxMessageSize) {
            maxMessageSize = defaultMaxMessageSize;
        }

        if (StringUtils.isEmpty(msg)) {
            throw new MqValidationException("the message body is null");
        }
        if (0 == msg.getBytes(StandardCharsets.UTF_8).length) {
            throw new MqValidationException("the message body length is zero");
        }
        // Size is counted in UTF-8 bytes rather than characters, so 3000000 two-byte characters
        // make 6000000 bytes and fail under the default limit.
        if (msg.getBytes(StandardCharsets.UTF_8).length > maxMessageSize) {
            throw new MqValidationException("the message body size over max value, MAX: " + maxMessageSize);
        }
    }
}
