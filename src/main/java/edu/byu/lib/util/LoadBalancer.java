package edu.byu.lib.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;
import java.util.Random;
import java.util.TreeMap;

/**
 * The load Balancer distributes resource access to a collection of resources
 * based relative weights.
 */
public class LoadBalancer<T> {

   /** Default weight given to resources */
   public static final int DEFAULT_WEIGHT = 1;

   /** Default level given to resources */
   public static final int DEFAULT_LEVEL = 1;

   /** Random number generator */
   private Random random;

   /** Resources grouped by failover level */
   private Map<Double, List<Target>> levelMap = new TreeMap<Double, List<Target>>();

   /** Map of resources to targets */
   private Map<T, Target> resourceMap = new HashMap<T, Target>();

   /** Current available targets */
   private List<Target> currentTargets = new ArrayList<Target>();

   /** Targets on hold will be returned to resource map after expiration */
   private PriorityQueue<HoldTarget> targetsOnHold = new PriorityQueue<HoldTarget>();

   /** Has the load balancer been modified */
   private volatile boolean modified;

   /**
    * Construct an empty load balancer
    */
   public LoadBalancer() {
      this(new Random());
   }

   /**
    * Construct an empty load balancer with the specified random number
    * generator.
    *
    * @param random
    *           random number generator for selected targets
    */
   public LoadBalancer(Random random) {
      this.random = random;
   }

   /**
    * Add a resource to the load balancer with the default weight.
    *
    * @param resource
    *           The resource to be added
    */
   public synchronized void put(T resource) {
      put(resource, DEFAULT_WEIGHT, DEFAULT_LEVEL);
   }

   /**
    * Add a resource and it's relative weight to the load balancer.
    *
    * @param resource
    *           The resource to be added
    * @param weight
    *           The weight of the resource
    * @param level
    *           The failover level to which the resource should be added
    */
   public synchronized void put(T resource, double weight, double level) {
      if (weight <= 0)
         throw new IllegalArgumentException("weight must be greater than zero");

      // Levels are TreeMap keys, so reset can pick the lowest non-empty level as the active one.
      List<Target> targets = levelMap.get(level);
      if (targets == null) {
         targets = new ArrayList<Target>();
         levelMap.put(level, targets);
      }

      // Add the target
      remove(resource);
      Target target = new Target(targets, resource, weight, level);
      targets.add(target);
      resourceMap.put(resource, target);
      modified = true;
   }

   /**
    * Get the next resource using the random number generator to determine which
    * resource from the collection is selected.
    *
    * @return the next selected resource
    */
   public synchronized T next() {
      // Check for onHold resources which have expired
      if (!targetsOnHold.isEmpty() && targetsOnHold.peek().timeout < System.currentTimeMillis()) {
         Target target = targetsOnHold.remove().target;
         // The released target rejoins its level list; if that level gained a new list since, it
         // returns to its old list object.
         levelMap.get(target.level).add(target);
         resourceMap.put(target.resource, target);
         modified = true;
      }

      // Reset the lower and upper bounds for hashing selection
      if (modified) reset();
      if(currentTargets.isEmpty()) throw new NoSuchElementException("The resource pool is empty");

      // Use a binary search to find the target
      Target key = new Target(random.nextDouble());
      // The key is a zero-width range, so compareTo treats the target whose [lower, upper) range
      // holds it as equal. With weights 1 and 3, bounds are [0, .25) and [.25, 1.0).
      Target target = currentTargets.get(Collections.binarySearch(currentTargets, key));
      return target.resource;
   }

   /**
    * Remove a resource from the load balancer.
    *
    * @param resource the resource to be removed
    * @return true if the resource existed in the load balancer and was removed otherwise return false
    */
   public synchronized boolean remove(T resource) {
      return hold(resource, 0);
   }

   /**
    * Remove a resource from the load balancer making it unavailable for the
    * specified amount of time.
    *
    * @param resource the resource to be removed from the load balancer
    * @param millis number of milliseconds to hold the resource or a value <= zero will remove
    * the resource altogether
    * @return true if the resource existed in the load balancer and was put on hold
    */
   public synchronized boolean hold(T resource, long millis) {
      // Remove the target
      Target target = resourceMap.get(resource);
      if (target == null) return false;

      // Place the target on hold
      if (millis > 0) {
         targetsOnHold.add(new HoldTarget(target, System.currentTimeMillis() + millis));
      }
      modified = true;

      // Remove the target
      resourceMap.remove(resource);
      // The target is removed from its level list, so reset recomputes ranges only over remaining
      // targets.
      target.ownerList.remove(target);
      return true;
   }

   /**
    * Reset all of the resources
    */
   private void reset() {

      // Determine the resources to use at the current level and reset the weights
      // to be a range from 0.0 to 1.0
      double currentLevel = Double.MAX_VALUE;
      for(double level : levelMap.keySet()) {
         // Normalize the weights to between 0.0 and 1.0
         List<Target> targets = levelMap.get(level);
         if (targets.isEmpty()) continue;

         // Find current targets which are available for traffic
         if (level < currentLevel) {
            currentTargets = targets;
            currentLevel = level;
         }

         // Calculate the total weight
         double total = 0;
         for(Target target : targets) {
            total = total + target.weight;
         }

         // Set the bounds of the weights so they are relative
         double lowerBound = 0;
         for(Target target : targets) {
            // Each target's range width is its share of the level's total weight; all ranges
            // together cover 0.0 to 1.0.
            double upperBound = lowerBound + target.weight / total;
            target.lowerBound = lowerBound;
            target.upperBound = upperBound;
            lowerBound = upperBound;
         }
      }
      modified = false;
   }

   /**
    * The Target class represents a resource with a relative weight which to
    * which the balancer will pull resources from its target list.
    */
   public class Target implements Comparable<Target> {
      private List<Target> ownerList;
      private T resource;
      private double weight;
      private double level;
      private double lowerBound;
      private double upperBound;

      public Target(List<Target> ownerList, T resource, double weight, double level) {
         this.ownerList = ownerList;
         this.resource = resource;
         this.weight = weight;
         this.level = level;
      }

      public Target(double key) {
         lowerBound = key;
         upperBound = key;
      }

      @Override
      public int compareTo(Target o) {
         // This ordering fits only non-overlapping ranges and single-point search keys; it is not
         // a total order for general use.
         if (upperBound <= o.lowerBound) return -1;
         if (lowerBound > o.upperBound) return +1;
         return 0;
      }

      @Override
      public String toString() {
         return resource == null && weight == 0 ? "key" : resource == null ? null : resource.toString();
      }
   }

   /**
    * The HoldTarget keeps track of when the target may be placed back into
    * service.
    */
   public class HoldTarget implements Comparable<HoldTarget> {
      private Target target;
      private long timeout;

      public HoldTarget(Target target, long timeout) {
         this.target = target;
         this.timeout = timeout;
      }

      @Override
      public int compareTo(HoldTarget o) {
         return Long.compare(timeout, o.timeout);
      }

      @Override
      public String toString() {
         return target == null ? null : target.toString();
      }
   }
}
