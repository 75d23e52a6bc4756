/*
 * Tests JsonUtil. toJson must leave out null, empty-string and empty-list fields and write
 * LocalDate as ISO text. fromJson must ignore unknown properties and read dates back, and the
 * one-argument fromJson must give a navigable tree. toJsonError must escape quotes inside the
 * message.
 */
package edu.byu.lib.util;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.Assert;
import org.junit.Test;

public class JsonUtilTest {

  public static class Item {
    public String name = "pen";
    public String blank = "";
    public String none;
    public List<String> tags = new ArrayList<String>();
    public LocalDate day = LocalDate.of(2020, 1, 2);
  }

  @Test
  public void testToAndFromJson() throws Exception {
    String json = JsonUtil.toJson(new Item());
    // The spaced colon matches the pretty-printed layout toJson produces.
    Assert.assertTrue(json, json.contains("\"name\" : \"pen\""));
    Assert.assertTrue(json, json.contains("\"day\" : \"2020-01-02\""));
    Assert.assertFalse(json, json.contains("blank") || json.contains("none") || json.contains("tags"));

    Item item = JsonUtil.fromJson("{\"name\":\"cup\",\"unknown\":1,\"day\":\"2021-03-04\"}", Item.class);
    Assert.assertEquals("cup", item.name);
    Assert.assertEquals(LocalDate.of(2021, 3, 4), item.day);
    Assert.assertEquals(2, JsonUtil.fromJson("{\"a\":[1,2]}").get("a").get(1).asInt());

    Assert.assertEquals("{\"error\":\"say \\\"hi\\\"\"}", JsonUtil.toJsonError("say \"hi\""));
  }
}
