/*
 * Produces a random UUID as 32 hex characters with the hyphens removed.
 */
package cn.valbetor.common.identifier;

import java.util.UUID;

/**
 * 流水号生成器，每次调用生成一个新的唯一编号
 */
public class IdentifierService {

    public String generateId() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
