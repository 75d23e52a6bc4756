/*
 * Tests that Cloner.clone copies deeply. Arrays, lists and maps must come back holding new copies
 * of the mutable objects inside them, and a primitive array must be independent of its source. A
 * Serializable object must be copied. An immutable String and null must come back unchanged.
 */
package edu.byu.lib.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Assert;
import org.junit.Test;

public class ClonerTest {

  @Test
  public void testDeepCopies() {
    Date date = new Date(0);
    Object[] array = { date };
    Object[] arrayCopy = Cloner.clone(array);
    Assert.assertNotSame(date, arrayCopy[0]);
    Assert.assertEquals(date, arrayCopy[0]);

    int[] numbers = { 1, 2 };
    int[] numbersCopy = Cloner.clone(numbers);
    numbersCopy[0] = 9;
    Assert.assertArrayEquals(new int[] { 1, 2 }, numbers);
    Assert.assertArrayEquals(new int[] { 9, 2 }, numbersCopy);

    List<Date> list = new ArrayList<Date>(Arrays.asList(date));
    List<Date> listCopy = Cloner.clone(list);
    // Changing the source's date after cloning leaves the copy's date at 0, which shows the list's
    // element was copied too.
    list.get(0).setTime(5);
    Assert.assertEquals(0, listCopy.get(0).getTime());

    Map<String, List<Date>> map = new HashMap<String, List<Date>>();
    map.put("k", list);
    Map<String, List<Date>> mapCopy = Cloner.clone(map);
    Assert.assertNotSame(list, mapCopy.get("k"));
    Assert.assertNotSame(date, mapCopy.get("k").get(0));

    // Serializable but not Cloneable: copied through serialization.
    AtomicInteger counter = new AtomicInteger(3);
    AtomicInteger counterCopy = Cloner.clone(counter);
    Assert.assertNotSame(counter, counterCopy);
    Assert.assertEquals(3, counterCopy.get());

    String text = new String("immutable");
    // new String makes a distinct instance, so assertSame shows the String is returned as is, not
    // merely equal.
    Assert.assertSame(text, Cloner.clone(text));
    Assert.assertNull(Cloner.clone(null));
  }
}
