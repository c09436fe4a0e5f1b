/*
 * Test contract covering a plain string call, a single object, a generic list, an error path and
 * the caller's thread context.
 */
package cn.valbetor.rpc.mq;

import java.util.List;

/**
 * 测试用的远程服务接口
 */
public interface EchoService {

    String hello(String name);

    Item item(Item item);

    List<Item> items(List<Item> items);

    String check(String input);

    /** 返回服务线程上的 机构|用户名|用户ID|登录ID|流水号 */
    String whoAmI();

    class Item {
        public String name;
        public int qty;

        /**
         * The no-argument constructor lets reflective deserializers build an Item before filling
         * in its fields.
         */
        public Item() {
        }

        public Item(String name, int qty) {
            this.name = name;
            this.qty = qty;
        }
    }
}
