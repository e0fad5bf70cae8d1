/*
 * Keeps a bounded pool of objects made by a subclass's createPoolEntryObject(), handing them out
 * and taking them back under the instance lock. A checkout takes the head of the idle list or,
 * while fewer than maxMembers are out, creates a new PoolMember that is indexed in a weak map by
 * its object. Checked-out members sit in a set sorted oldest first, and checkin moves them back
 * and wakes one waiter. Members whose objects were collected, or that were held longer than the
 * expiry, are dropped on each checkout and checkin, and prunePool() shrinks idle members to the
 * checkout peak. A class-locked set of weak references to every pool feeds stats() and per-thread
 * resource release.
 */
package net.cp.util.pool;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

import net.cp.util.cron.CronDaemon;
import net.cp.util.cron.CronEntry;
import net.cp.util.log.Log;

/** <P><B>Description:</B><BR/>
 * 通用工厂限定池。
 * <p>
 * 应用程序只需子类化PoolingFactory并实现createPoolEntryObject()方法。
 *
 */
public abstract class PoolingFactory
{
  /**
   * 日志记录器对象。
   */
  private static final Log log = Log.getInstance(PoolingFactory.class);

  /**
   * 空的类数组。
   */
  private static final Class[] NO_CLASS = new Class[0];

  /**
   * 空的参数数组。
   */
  private static final Object[] NO_OBJECT = new Object[0];

  /**
   * 活动池弱引用的静态集合，用于统计和线程资源管理。
   */
  private static final Set pools = new HashSet();

  /**
   * 启用或禁用线程跟踪的静态变量。
   */
  private static boolean threadTracking = false;

  /**
   * 最大池成员对象的数目。
   */
  private int maxMembers;

  /**
   * 池成员对象的类。检入其他类的对象会被拒绝。
   */
  private Class pooledClass = null;

  /**
   * 当前可供检出的池成员。
   */
  private List pool = new LinkedList();

  /**
   * 当前池成员的映射。无论检出状态，每个池成员有一个条目。
   */
  private Map memberMap = new WeakHashMap();

  /**
   * 检出池成员的集合。以检出时间为顺序，最旧的
   * 首先。
   */
  private SortedSet out = new TreeSet(new CheckedOutMemberComparator());

  /**
   * 存放被垃圾收集的池成员引用的引用队列。
   */
  private ReferenceQueue deadQueue = new ReferenceQueue();

  /**
   * 检出成员数的峰值。prunePool()用它决定是否缩小池，
   * 之后将其重置为0。
   */
  private int peakOut = 0;

  /**
   * 池的CRON条目。
   */
  private CronEntry cronEntry = null;

  /**
   * 检出成员被视为“死的”时间（毫秒）。检出时间超过该值的成员
   * 会被从池中移除。
   */
  private long deadTimeMillis = 10 * 60 * 1000;

  /**
   * 每个线程检出的资源，仅在启用线程跟踪时使用。
   */
  private Map threadResources = null;

  /**
   * 累积统计计数。
   */
  // 创建的成员数量
  int membersCreated = 0;
  // 检入次数
  int checkins = 0;
  // 检出次数
  int checkouts = 0;
  // 抛弃的成员数量 - 已过期
  int membersTossed = 0;
  // 被垃圾收集的成员数量
  int membersGCd = 0;
  // 最长检出时间
  long longestHeld = 0;

  /**
   * 检出池成员(out)集合的比较器。
   * 先按检出时间排序，时间相同时按成员编号排序。
   */
  private static class CheckedOutMemberComparator implements Comparator
  {

    @Override
    public int compare(Object o1, Object o2)
      throws ClassCastException
    {
      int rv;
  
      // 快速粗略的相等性检查。
      if (o1 == o2)
        return 0;
  
      // Anything that is not a PoolMember is rejected, so the out set can only ever hold members.
      if ((o1 instanceof PoolMember) && (o2 instanceof PoolMember))
      {
        PoolMember member1 = (PoolMember)o1;
        PoolMember member2 = (PoolMember)o2;
        // Members are ordered by checkout time and then by member number, so two members taken in
        // the same millisecond still compare unequal; a TreeSet treats a 0 result as a duplicate
        // and would keep only one of them.
        rv = (int)(member1.getOutTimeMillis() - member2.getOutTimeMillis());
        if (rv == 0)
          rv = member1.getMemberNumber() - member2.getMemberNumber();
      }
      else
        throw new ClassCastException("Objects must be of type PoolMember");
        
      return rv;
    }
  }


  /**
   * 构造函数。minMembers和checkSecs未被使用。
   *
   * @param pooledClass 由这个池控制的类。
   * @param maxMembers  <code>int</code>池成员的最大数量。
   * @param expire      <code>int</code>检出对象被视为死之前的秒数。
   */
  public PoolingFactory(Class pooledClass, int minMembers, int maxMembers, int expire, int checkSecs)
  {
    this.pooledClass = pooledClass;

    this.maxMembers = maxMembers;
    // The expiry also becomes the cron period below, so a pool built with expire 600 gets
    // deadTimeMillis 600000 and is checked every 600000 ms.
    deadTimeMillis = expire * 1000;

    createCronDaemon(deadTimeMillis);

    // 添加弱引用到活动池集合以便统计数据收集。
    synchronized (PoolingFactory.class)
    {
      // The set is guarded by the class lock, the same lock the static stats and tracking methods
      // hold while walking it; a weak reference lets a dropped pool be collected and its entry
      // pruned later.
      pools.add(new WeakReference(this));
    }
  }


  /**
   * 构造函数。
   *
   * @param pooledClass 由这个池控制的类。
   * @param max         <code>int</code>池的最大成员数。
   * @param expire      <code>int</code>检出对象被视为死之前的秒数。
   */
  public PoolingFactory(Class pooledClass, int max, int expire)
  {
    // Same set-up as the five-argument constructor, without the arguments that are not read.
    this.pooledClass = pooledClass;

    maxMembers = max;
    deadTimeMillis = expire * 1000;
    createCronDaemon(deadTimeMillis);

    // 添加弱引用到活动池集合以便统计数据收集。
    synchronized (PoolingFactory.class)
    {
      pools.add(new WeakReference(this));
    }
  }


  /**
   * 返回池的描述。
   *
   * @return 包含池成员类名的字符串。
   */
  @Override
  public String toString()
  {
    // Used in every log message and as the heading of each pool in stats().
    return new StringBuffer("PoolingFactory for ").append(pooledClass.getName()).toString();
  }

  /**
   * 为本池注册CRON条目，间隔为checkMillis毫秒。
   */
  private void createCronDaemon(long checkMillis)
  {
    // 使用CronDaemon引用这个对象。
    CronDaemon cron = CronDaemon.getInstance();
    // When no CronDaemon instance exists, cronEntry stays null and the pool gets no periodic
    // listener; checkout and checkin still clean dead members themselves.
    if (cron != null)
    {
      cronEntry = cron.addCronEntry(checkMillis, new PoolCronListener(this, log));
    }
    else
    {
      if (log.logCritical())
        log.critical("Unable to create cron entry for pool [" + this + "]");
    }
  }


  /**
   * 设置池最大成员数。低于检出峰值时立即修剪池。
   */
  public void setMaximumSize(int maxMembers)
  {
    this.maxMembers = maxMembers;

    // Only a new maximum below the recorded peak forces an immediate prune: lowering peakOut to
    // the maximum makes prunePool() drop idle members until the total is at most the maximum. For
    // example, with the maximum lowered to 4, 3 idle and 5 out, the 3 idle members are removed and
    // 5 remain; checked-out members are not taken back, but no new ones are created while 4 or
    // more are out.
    if (maxMembers < peakOut)
    {
      peakOut = maxMembers;
      // 删除多余的池成员。
      prunePool();
    }
  }


  /**
   * 设置对象过期超时的时间(以秒为单位)，并重新注册CRON条目。
   */
  public void setExpireSeconds(int expire)
  {
    // The old entry is removed first so the pool is not left with two listeners at different
    // periods; the new one is then registered at the new expiry.
    CronDaemon cron = CronDaemon.getInstance();
    if (cron != null)
      cron.removeEntry(cronEntry);

    deadTimeMillis = expire * 1000;

    createCronDaemon(deadTimeMillis);

  }


  /**
   * 创建新的池成员。createPoolEntryObject()返回null时返回null；
   * 其他异常被封装为CreatePoolMemberException。
   */
  private PoolMember createPoolEntry()
    throws CreatePoolMemberException
  {
    try
    {
      Object obj = createPoolEntryObject();
      // A null result is not an error: it is passed up, and a non-blocking checkout then returns
      // null just as when the pool is exhausted.
      if (obj == null)
        return null;

      // Passing deadQueue lets cleanDeadMembers() find this member once its object has been
      // collected.
      PoolMember member = new PoolMember(obj, deadQueue);

      membersCreated++;
      // The map is keyed by the pooled object itself, which is what checkinPoolMember() and
      // removeFromPool() look up; being weak, it does not on its own keep the object alive.
      memberMap.put(member.get(), member);

      return member;
    }
    catch (CreatePoolMemberException e)
    {
      // 重新抛出用户异常，使用类型CreatePoolMemberException。
      throw e;
    }
    catch (Exception e)
    {
      if (log.logDebug())
        log.debug("Unable to create pool member: " + e.getMessage() + " for pool [" + this + "]");

      // 封装并重新抛出异常。
      throw new CreatePoolMemberException("Unhandled exception while creating pool member.", e);
    }
  }

  /**
   * 池实现的关键方法。子类必须实现此方法，返回一个新的池成员对象。
   *
   * @return 新的对象实例；返回null表示未创建成员。
   * @throws Exception 创建失败时；CreatePoolMemberException以外的异常会被封装。
   */
  protected abstract Object createPoolEntryObject()
    throws Exception;

  /**
   * 池最小成员数。始终为0。
   *
   * @return 最小成员数。
   */
  public int minimumMembers()
  {
    return 0;
  }

  /**
   * 池成员最大数量。
   *
   * @return <code>int</code>池成员的最大数量。
   */
  public int maximumMembers()
  {
    return maxMembers;
  }


  /**
   * 当前池成员的数量，即成员映射的大小。
   */
  public synchronized int currentMemberCount()
  {
    // Counts map entries, idle or checked out; a member dropped as dead stays counted until its
    // object is collected.
    return memberMap.size();
  }


  /**
   * 非阻塞检出。没有可用成员时返回null。
   */
  private Object checkoutPoolMemberNonBlocking()
    throws CreatePoolMemberException
  {
    // Callers must hold the pool lock; every public caller of this method is synchronized.
    Object obj;
    PoolMember member = null;

    // 首先，清除死池成员。
    cleanDeadMembers();

    // 如果池中有可用成员则使用它，否则在未达到最大值时创建新成员。
    if (pool.size() > 0)
    {
      // Checkin appends to the tail and this takes the head, so idle members are reused in the
      // order they were returned.
      member = (PoolMember)pool.remove(0);
    }
    else if (out.size() < maxMembers)
    {
      // The idle list is empty here, so out.size() is the whole live count and the test caps
      // checked-out members at maxMembers; with a maximum of 0 or less nothing is ever created.
      member = createPoolEntry();
    }


    obj = null;

    if (member != null)
    {
      obj = member.checkoutPoolMember();
      // 添加池成员到检出集合，更新峰值和检出计数。
      out.add(member);

      // peakOut is the largest number out at once since the last prune, and prunePool() sizes the
      // pool from it.
      if (out.size() > peakOut)
        peakOut = out.size();

      checkouts++;

      if (log.logDebug())
      {
        log.debug("Checked out [" + obj +
          "] from pool [" + this +
          "], thread [" + Thread.currentThread().getName() +
          "]");
      }

      // 如果启用了线程跟踪，记录当前线程检出的资源。
      if (threadTracking)
      {
        // The record map is created lazily on the first tracked checkout and reset to null when
        // tracking is disabled.
        if (threadResources == null)
          threadResources = new HashMap();

        Thread current = Thread.currentThread();
        Object res = threadResources.get(current);
        // Each thread maps to a single object or, from its second checkout on, to a PoolSet
        // holding all of its objects.
        if (res == null)
        {
          threadResources.put(current, obj);
        }
        else
        {
          if (res instanceof PoolSet)
          {
            ((PoolSet)res).add(obj);
          }
          else
          {
            // 将单个对象转换为池集合
            // 并跟踪该集合。
            Set resources = new PoolSet();
            resources.add(res);
            resources.add(obj);

            threadResources.put(current, resources);
          }
        }
      }
    }

    // 如果检出失败，则返回值为null。
    return obj;
  }


  /**
   * 阻塞检出，无限期等待直到有可用成员。
   */
  public synchronized Object checkoutPoolMemberBlocking()
    throws CreatePoolMemberException
  {
    // A timeout of 0 makes the internal loop wait until a member is available, so this call never
    // returns null.
    return checkoutPoolMemberInternal(0);
  }


  /**
   * 带超时的阻塞检出，超时以毫秒为单位。超时则抛出PoolTimeoutException。
   */
  public synchronized Object checkoutPoolMember(long timeout)
    throws CreatePoolMemberException, PoolTimeoutException
  {
    Object member = checkoutPoolMemberInternal(timeout);

    // Null after the single timed wait and retry means no member became available in time.
    if (member == null)
      throw new PoolTimeoutException("Timeout in [" + timeout + "ms] while checking out pool member.");

    return member;
  }


  /**
   * 阻塞检出实现。timeout为0时无限期等待，
   * 否则等待一次timeout毫秒后再尝试一次。
   */
  private Object checkoutPoolMemberInternal(long timeout)
    throws CreatePoolMemberException
  {
    try
    {
      // count starts equal to timeout and grows by it each pass, so with timeout 0 the condition
      // holds forever, while with timeout 500 the second test sees 1000 and stops: one attempt,
      // one wait of up to 500 ms, then the final attempt below.
      for (long count = timeout; count == timeout; count += timeout)
      {
        // timeout为0时count不变，循环直到得到成员。
        Object member = checkoutPoolMemberNonBlocking();

        if (member != null)
          return member;

        // wait releases the monitor held by the synchronized caller, letting checkin, removal or
        // dead-member cleanup run and notify this thread; wait(0) has no time limit.
        wait(timeout);
      }

      // 如果阻塞超时，最后一次尝试 checkout.
      return checkoutPoolMemberNonBlocking();
    }
    catch (InterruptedException e)
    {
      // The interrupt becomes a pool exception that carries the original as its cause.
      throw new CheckoutInterruptedException("Blocking checkout was interrupted.", e);
    }
  }


  /**
   * 非阻塞检出。如果没有可用的成员，返回null。
   */
  public synchronized Object checkoutPoolMember()
    throws CreatePoolMemberException
  {
    return checkoutPoolMemberNonBlocking();
  }


  /**
   * 检入池成员，将对象放回池中。
   * 对象不是池类的实例时抛出WrongPoolClassException；
   * 不属于本池时抛出CheckinNonpoolMemberException。
   */
  public synchronized void checkinPoolMember(Object memberObj)
    throws ExcessiveCheckinException, CheckinNonpoolMemberException, WrongPoolClassException
  {
    // 首先，确定对象属于这个池的类。
    if (!pooledClass.isInstance(memberObj))
    {
      throw new WrongPoolClassException("Attempt to checkin [" + memberObj.getClass().getName() +
        "] when pool is of [" + pooledClass.getName() +
        "].");
    }

    // 从当前线程的跟踪资源中删除该对象。
    if (threadTracking && threadResources != null)
    {
      // The tracking record is updated before the membership check, so the object leaves this
      // thread's record even if the checkin is then rejected.
      Thread current = Thread.currentThread();
      Object res = threadResources.get(current);
      // Identity comparison matches how the single object was stored at checkout.
      if (res == memberObj)
      {
        threadResources.remove(current);
      }
      else
      {
        if (res instanceof PoolSet)
        {
          PoolSet ps = (PoolSet)res;
          ps.remove(memberObj);
          if (ps.size() == 0)
            threadResources.remove(current);
        }
      }
    }

    // 在成员映射中查找对象。
    PoolMember member = (PoolMember)memberMap.get(memberObj);
    // A missing entry means the object was never created by this pool, or was taken out by
    // removeFromPool() or prunePool().
    if (member != null)
    {
      // 计算检出时长以便记录。
      long timeOut = System.currentTimeMillis() - member.getOutTimeMillis();

      // Removing from out before appending to pool keeps each member in at most one of the two
      // collections.
      out.remove(member);

      member.checkinPoolMember(memberObj);

      // 新增成员到池。
      pool.add(member);

      // 唤醒一个等待检出的线程。
      notify();

      // A member taken at 1000 ms and returned at 4500 ms was held 3500 ms, which replaces
      // longestHeld only if larger.
      if (timeOut > longestHeld)
        longestHeld = timeOut;

      checkins++;

      if (log.logDebug())
      {
        log.debug("Checked in [" + memberObj +
          "] to pool [" + this +
          "], thread [" + Thread.currentThread().getName() +
          "] owned for [" + timeOut + "ms]");
      }

      // Cleaning after the checkin lets expired members be noticed even when no checkouts follow.
      cleanDeadMembers();
    }
    else
    {
      throw new CheckinNonpoolMemberException("Attempt to checkin [" + memberObj +
        "] which is not a member of this pool.");
    }
  }


  /**
   * 从池中删除成员。之后该对象不再由池管理。
   */
  public synchronized void removeFromPool(Object memberObj)
  {
    // Removing the map entry first means a later checkin of the same object is rejected as a
    // non-member.
    PoolMember member = (PoolMember)memberMap.remove(memberObj);
    if (member != null)
    {
      if (log.logDebug())
      {
        log.debug("Client removed member [" +
          memberObj + "] from [" + this + "].");
      }


      // 清除成员的引用以帮助GC。
      member.clear();

      // The member may be idle or out, so both collections drop it; the freed checkout slot is why
      // a waiter is woken.
      pool.remove(member);
      out.remove(member);

      // 唤醒一个等待检出的线程。
      notify();
    }
  }


  /**
   * 移除被垃圾收集的成员，以及检出时间超过deadTimeMillis的成员。
   * 调用者必须持有池的锁。
   */
  private void cleanDeadMembers()
  {
    int numRemoved = 0;
    // outSize is taken before anything is removed, so the warning below compares removals with the
    // number out at the start.
    int outSize = out.size();

    // 从引用队列中删除垃圾收集的引用，以防止内存泄漏：
    PoolMember member = null;
    long timeNow = System.currentTimeMillis();
    // Members whose objects were collected come back through the queue; they may have been idle or
    // out, so both collections drop them.
    while ((member = (PoolMember)deadQueue.poll()) != null)
    {
      out.remove(member);
      pool.remove(member);

      long timeOut = timeNow - member.getOutTimeMillis();

      if (log.logWarning())
      {
        log.warning("Removing garbage collected pool member [" + member + "], was out for " +
          timeOut + " ms, owned by " + member.getOwnerName());
      }

      if (timeOut > longestHeld)
        longestHeld = timeOut;

      membersGCd++;

      numRemoved++;
      // A collected member frees a checkout slot, so one waiter is woken for each removal.
      notify();
    }

    // 检查并删除死成员。out按检出时间排序，
    // 遇到第一个未过期的成员即可停止。
    while (out.size() > 0)
    {
      member = (PoolMember)out.first();
      // A member is dead once it has been out for deadTimeMillis or longer; with a 600000 ms
      // expiry, one taken at time 1000 is dead from 601000 on.
      if (member.getOutTimeMillis() + deadTimeMillis <= timeNow)
      {
        // Dead members leave out but are not put back into pool, so their slot is freed for a new
        // member instead of reusing the held object.
        out.remove(member);

        // 清除成员的引用以帮助GC。
        member.clear();


        long timeOut = timeNow - member.getOutTimeMillis();

        if (log.logWarning())
        {
          log.warning("Removing dead pool member [" + member +
            "], was out for " + timeOut + " ms, owned by " +
            member.getOwnerName());
        }

        if (timeOut > longestHeld)
          longestHeld = timeOut;

        membersTossed++;
        numRemoved++;
        // 现在有空余的池空间，唤醒可能在等待检出的线程。
        notify();
      }
      else
      {
        // 后续成员检出得更晚，也不会过期。
        break;
      }
    }

    // 移除的成员数达到检出数的一半以上时发出警告。
    if (numRemoved > 0 && log.logWarning())
    {
      // With 4 out at the start and 2 removed, 2*2 >= 4 and the warning is logged; 1 removed out
      // of 4 is not logged.
      if (numRemoved * 2 >= outSize)
      {
        log.warning("Removed " + numRemoved +
          " members from pool [" + this +
          "], please verify system is stable.");
      }
    }
  }


  /**
   * 根据检出峰值缩小池：移除空闲成员直到成员数不超过peakOut，
   * 然后重置peakOut。
   */
  protected synchronized void prunePool()
  {

    // 先清除死成员。
    cleanDeadMembers();

    // beforeSize only feeds the debug message that compares map sizes before and after.
    int beforeSize = currentMemberCount();

    int poolSize = pool.size();
    int outSize = out.size();
    int numMembers = poolSize + outSize;


    if (peakOut < numMembers)
    {
      // Only idle members are removed, oldest returned first, until pool plus out reaches peakOut
      // or no idle member is left: with 5 idle, 2 out and peakOut 4, three idle members go and 2
      // idle plus 2 out remain. Because peakOut then restarts at 0, a pool with no checkouts
      // before the next prune loses all of its idle members.
      for (; poolSize > 0 && numMembers > peakOut; poolSize--, numMembers--)
      {
        // 删除一个空闲的池成员。

        PoolMember member = (PoolMember)pool.remove(0);

        // The member's checkoutPoolMember() returns its pooled object, which is the map key; the
        // member is then cleared and discarded.
        memberMap.remove(member.checkoutPoolMember());
        member.clear();

        if (log.logDebug())
        {
          log.debug("Shrinking pool, removing member ["
            + member + "], pool size ["
            + numMembers + "]");
        }
      }
    }

    // 在收缩阶段完成后，重置peakout值。
    peakOut = 0;

    if (log.logDebug())
    {
      if (currentMemberCount() != beforeSize)
      {
        log.debug("Pruned pool size before [" + beforeSize +
          "] size after [" + currentMemberCount() + "]");
      }
    }
  }


  /**
   * 移除本池的CRON条目。
   */
  @Override
  public void finalize()
    throws Throwable
  {
    // Removes the entry registered at construction or by setExpireSeconds().
    CronDaemon cron = CronDaemon.getInstance();
    if (cron != null)
      cron.removeEntry(cronEntry);
  }


  /**
   * 在全局范围内启用线程资源的跟踪。
   */
  public static void enableThreadTracking()
  {
    // The flag is static, so it turns tracking on for every pool; only checkouts made while it is
    // on are recorded.
    threadTracking = true;
  }


  /**
   * 在全局范围内禁用线程资源的跟踪，并清除所有池的线程资源记录。
   */
  public static synchronized void disableThreadTracking()
  {
    threadTracking = false;

    // Holding the class lock keeps constructors from adding to pools while the set is walked.
    Iterator i = pools.iterator();
    while (i.hasNext())
    {
      WeakReference ref = (WeakReference)i.next();
      PoolingFactory factory = (PoolingFactory)ref.get();
      if (factory != null)
      {
        // Dropping the map discards the records of every thread; the objects stay checked out.
        // Checkouts use the map under the factory lock.
        synchronized (factory)
        {
          factory.threadResources = null;
        }
      }
      else
      {
        // 删除过期的弱引用。
        i.remove();
      }
    }

  }

  /**
   * 当前检出的池成员数。
   *
   * @return 返回检出池成员的计数。
   */
  public int getCurrentOut()
  {
    return out.size();
  }

  /**
   * 将当前线程检出的资源检入各自的池。
   *
   * @return 检入的资源数；禁用线程跟踪时返回0。
   */
  public static synchronized int releaseThreadResources()
  {
    int count = 0;

    // With tracking off nothing is recorded, so 0 is returned without touching any pool.
    if (threadTracking)
    {
      Iterator i = pools.iterator();
      while (i.hasNext())
      {
        WeakReference ref = (WeakReference)i.next();
        PoolingFactory factory = (PoolingFactory)ref.get();
        if (factory != null)
        {
          Object res;

          if (factory.threadResources != null)
          {
            // The factory lock is taken inside the class lock; checkinPoolMember() synchronizes on
            // the same factory, and the lock is re-entrant, so the nested calls do not block.
            synchronized (factory)
            {
              Thread current = Thread.currentThread();
              res = factory.threadResources.get(current);

              if (res != null)
              {
                if (res instanceof PoolSet)
                {
                  PoolSet ps = (PoolSet)res;
                  // 每个资源先从集合中删除，检入被拒绝时循环也会结束。
                  while (ps.size() > 0)
                  {
                    // Each object is taken out of the set before its checkin, so the set shrinks
                    // even when the checkin throws and the exception is ignored; a rejected object
                    // is then neither checked in nor counted.
                    res = ps.iterator().next();
                    ps.remove(res);
                    try
                    {
                      factory.checkinPoolMember(res);
                      if (log.logWarning())
                      {
                        log.warning("Thread resource checked in [" + res +
                          "] to [" + factory + "]. " + current);
                      }

                      count++;
                    }
                    catch (ExcessiveCheckinException e)
                    {
                      // 忽略。
                    }
                    catch (CheckinNonpoolMemberException e)
                    {
                      // 忽略。
                    }
                    catch (WrongPoolClassException e)
                    {
                      // 忽略。
                    }
                  }
                }
                else
                {
                  try
                  {
                    factory.checkinPoolMember(res);
                    if (log.logWarning())
                    {
                      log.warning("Thread resource checked in [" + res +
                        "] to [" + factory + "]. " + current);
                    }

                    count++;
                  }
                  catch (ExcessiveCheckinException e)
                  {
                    // 忽略。
                  }
                  catch (CheckinNonpoolMemberException e)
                  {
                    // 忽略。
                  }
                  catch (WrongPoolClassException e)
                  {
                    // 忽略。
                  }
                }

                // Only the current thread's record is cleared; other threads' records in the same
                // pool are left as they are.
                factory.threadResources.remove(current);

              } // if (res != null)
            } // synchronized (factory)
          } // if (factory.threadResources != null)
        } // if (factory != null)
        else
        {
          // 删除过期的弱引用。
          i.remove();
        }
      }
    }

    return count;
  }


  /**
   * 生成所有池统计数据的HTML格式快照。
   */
  public synchronized static String stats()
  {
    StringBuffer sb = new StringBuffer();
    DateFormat dateFormat = new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss");

    long timeNow = System.currentTimeMillis();
    sb.append("Current time: ").append(dateFormat.format(new Date(timeNow)));

    Iterator i = pools.iterator();
    while (i.hasNext())
    {
      WeakReference ref = (WeakReference)i.next();
      PoolingFactory factory = (PoolingFactory)ref.get();
      if (factory != null)
      {
        sb.append("<HR/><B>").append(factory).append(":</B><BR/><BR/>\r\n");

        sb.append("&nbsp;&nbsp;maxMembers: ").
          append(factory.maxMembers).append("<BR/>\r\n");

        sb.append("&nbsp;&nbsp;peakOut: ").
          append(factory.peakOut).append("<BR/>\r\n");
        sb.append("&nbsp;&nbsp;deadTimeMillis: ").
          append(factory.deadTimeMillis).append("<BR/>\r\n");
        sb.append("&nbsp;&nbsp;membersCreated: ").
          append(factory.membersCreated).append("<BR/>\r\n");
        sb.append("&nbsp;&nbsp;checkouts: ").
          append(factory.checkouts).append("<BR/>\r\n");
        sb.append("&nbsp;&nbsp;checkins: ").
          append(factory.checkins).append("<BR/>\r\n");
        sb.append("&nbsp;&nbsp;membersTossed: ").
          append(factory.membersTossed).append("<BR/>\r\n");
        sb.append("&nbsp;&nbsp;membersGCd: ").
          append(factory.membersGCd).append("<BR/>\r\n");
        sb.append("&nbsp;&nbsp;longestHeld: ").
          append(factory.longestHeld).append("<BR/>\r\n");
        sb.append("&nbsp;&nbsp;currentOut: ").
          append(factory.out.size()).append("<BR/>\r\n");
        sb.append("&nbsp;&nbsp;memberMapSize: ").
          append(factory.currentMemberCount()).append("<BR/>\r\n");

        // count numbers the checked-out members from 0, oldest first, following the order of the
        // out set.
        int count = 0;

        synchronized (factory)
        {
          // 按检出时间顺序列出检出的成员。
          Iterator outIterator = factory.out.iterator();
          while (outIterator.hasNext())
          {
            PoolMember member = (PoolMember)outIterator.next();
            sb.append("&nbsp;&nbsp;&nbsp;&nbsp;").
              append(count).append(": owned by ").
              append(member.getOwnerName());
            sb.append(" since ").
              append(dateFormat.format(new Date(member.getOutTimeMillis())));
            // The bracketed number is how long the member has been out, in milliseconds, at
            // timeNow.
            sb.append(" (").
              append(timeNow - member.getOutTimeMillis()).
              append(")<BR/>\r\n");

            count++;
          }
        }

        sb.append("&nbsp;&nbsp;currentIn: ").
          append(factory.pool.size()).append("<BR/>\r\n");

        sb.append("<BR/>");
      }
      else
      {
        // 删除过时的弱引用。
        i.remove();
      }
    }
    return sb.toString();
  }

}
