/*
 * Keeps two growable arrays of reusable Link and Segment objects, each tagged with its slot index
 * and an in-pool flag. getLink and getSegment hand out the slot at a cursor and move the cursor to
 * the next free slot. Objects are created lazily, and an array grows by 100 links or 20 segments
 * when no slot is free. Returning an object resets it and pulls the cursor back to its slot, so
 * the cursor always marks the lowest free slot; the return-all methods reset every handed-out
 * object and restart at slot 0.
 */
package bradavik.instruction;

import bradavik.common.repository.Link;
import bradavik.common.repository.Segment;

public final class Pool {
  /**
   * Pooled Link that remembers its own slot in m_links, so returnLinkToPool finds it without
   * searching; it starts out free.
   */
  static class MyLink extends Link {
    int m_idx;
    boolean m_isInPool;

    MyLink(int index) {
      super();
      m_idx = index;
      m_isInPool = true;
    }
  }

  static class MySegment extends Segment {
    int m_idx;
    boolean m_isInPool;

    MySegment(int index) {
      super();
      m_idx = index;
      m_isInPool = true;
    }
  }

  /**
   * Every slot below this cursor holds a handed-out link, and the slot at it always holds a free,
   * non-null link, which getLink reads without a null check.
   */
  private int m_firstAvailableLinkIdx = 0;
  private MyLink[] m_links = new MyLink[100];
  private int m_firstAvailableSegIdx = 0;
  private MySegment[] m_segs = new MySegment[20];
  /**
   * Plain instances kept outside the pool arrays; getLink and getSegment never hand them out.
   */
  public final Segment dummySeg;
  public final Link dummyLink;

  public Pool() {
    dummySeg = new Segment();
    dummyLink = new Link();

    m_links[0] = new MyLink(0);
    m_firstAvailableLinkIdx = 0;

    m_segs[0] = new MySegment(0);
    m_firstAvailableSegIdx = 0;
  }

  /**
   * Fresh pool: slot 0 is returned, the scan finds slot 1 empty and creates MyLink(1), and the
   * cursor becomes 1.
   */
  public Link getLink() {
    MyLink retLink = m_links[m_firstAvailableLinkIdx];
    m_firstAvailableLinkIdx++;
    retLink.m_isInPool = false;
    int nextAvailableLinkIdx = -1;
    for (int i = m_firstAvailableLinkIdx; i < m_links.length; i++) {
      if (m_links[i] == null) {
        m_links[i] = new MyLink(i);
        nextAvailableLinkIdx = i;
        break;
      } else if (m_links[i].m_isInPool) {
        nextAvailableLinkIdx = i;
        break;
      }
    }
    // With no free or empty slot after the one just taken, the array grows and the first new slot
    // is filled, so the cursor again points at a free link.
    if (nextAvailableLinkIdx == -1) {
      int oldNumLinks = m_links.length;
      expandLinks();
      m_links[oldNumLinks] = new MyLink(oldNumLinks);
      nextAvailableLinkIdx = oldNumLinks;
    }
    m_firstAvailableLinkIdx = nextAvailableLinkIdx;
    return retLink;
  }

  private void expandLinks() {
    MyLink[] tmp = m_links;
    m_links = new MyLink[tmp.length + 100];
    System.arraycopy(tmp, 0, m_links, 0, tmp.length);
  }

  /**
   * The argument must come from getLink, since it is cast to MyLink; returning it twice only
   * resets it again.
   */
  public void returnLinkToPool(Link link) {
    if (link != null) {
      int retIndex = ((MyLink)link).m_idx;
      if (retIndex >= 0 && retIndex < m_links.length) {
        m_links[retIndex].m_isInPool = true;
        m_links[retIndex].reset();
        if (retIndex < m_firstAvailableLinkIdx) {
          m_firstAvailableLinkIdx = retIndex;
        }
      }
    }
  }

  /**
   * Objects stay allocated and only their flags and contents are reset; slot 0 is created if
   * missing so a cursor of 0 is valid.
   */
  public void returnAllLinksToPool() {
    for (int i = 0; i < m_links.length; i++) {
      if (m_links[i] != null && !m_links[i].m_isInPool) {
        m_links[i].m_isInPool = true;
        m_links[i].reset();
      }
    }
    if (m_links.length < 0) {
      expandLinks();
    }
    if (m_links[0] == null) {
      m_links[0] = new MyLink(0);
    }
    m_firstAvailableLinkIdx = 0;
  }

  /**
   * Same cursor scheme as getLink, over m_segs with growth steps of 20.
   */
  public Segment getSegment() {
    MySegment retSeg = m_segs[m_firstAvailableSegIdx];
    retSeg.m_isInPool = false;
    m_firstAvailableSegIdx++;
    int nextAvailableSegIdx = -1;
    for (int i = m_firstAvailableSegIdx; i < m_segs.length; i++) {
      if (m_segs[i] == null) {
        m_segs[i] = new MySegment(i);
        nextAvailableSegIdx = i;
        break;
      } else if (m_segs[i].m_isInPool) {
        nextAvailableSegIdx = i;
        break;
      }
    }
    if (nextAvailableSegIdx == -1) {
      int oldNumSegs = m_segs.length;
      expandsSegs();
      m_segs[oldNumSegs] = new MySegment(oldNumSegs);
      nextAvailableSegIdx = oldNumSegs;
    }
    m_firstAvailableSegIdx = nextAvailableSegIdx;
    return retSeg;
  }

  private void expandsSegs() {
    MySegment[] tmp = m_segs;
    m_segs = new MySegment[tmp.length + 20];
    System.arraycopy(tmp, 0, m_segs, 0, tmp.length);
  }

  public void returnSegmentToPool(Segment seg) {
    if (seg != null) {
      int retIndex = ((MySegment)seg).m_idx;
      if (retIndex >= 0 && retIndex < m_segs.length) {
        m_segs[retIndex].m_isInPool = true;
        m_segs[retIndex].reset();
        if (retIndex < m_firstAvailableSegIdx) {
          m_firstAvailableSegIdx = retIndex;
        }
      }
    }
  }

  public void returnAllSegmentsToPool() {
    for (int i = 0; i < m_segs.length; i++) {
      if (m_segs[i] != null && !m_segs[i].m_isInPool) {
        m_segs[i].m_isInPool = true;
        m_segs[i].reset();
      }
    }
    if (m_segs.length < 0) {
      expandsSegs();
    }
    if (m_segs[0] == null) {
      m_segs[0] = new MySegment(0);
    }
    m_firstAvailableSegIdx = 0;
  }
}
