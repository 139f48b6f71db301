package bradavik.common.util;

/**
 * Sparse byte array in 1024-byte pages. A page is allocated on its first write, and unwritten
 * pages read as zero.
 */
public class ChunkedByteArray {

    private final static int m_pagebits = 10;
    private final static int m_pagesize = 1 << m_pagebits;
    private final static int m_pagemask = m_pagesize - 1;

    private byte[][] m_data;  // pointers to data pages
    private int m_size;       // size of the mem block

    // dynamically allocate m_data structure
    public final void alloc(int size) {
        m_size = size;
        // Example: size 2048 gives 3 pages, and size 0 gives 1. An exact multiple of the page size
        // leaves one spare page.
        int npages = (size >> m_pagebits) + 1;  // the last page may not be complete
        m_data = new byte[npages][];
    }

    // get byte at index
    public final byte get(int index) {
        DevUtil.ASSERT(m_data != null && index >= 0 && index < m_size);
        // Reading from an unallocated page returns 0 and allocates nothing.
        return (m_data[index >> m_pagebits] != null) ? m_data[index >> m_pagebits][index & m_pagemask] : 0;
    }

    // set byte at index
    public final void set(int index, byte val) {
        DevUtil.ASSERT(m_data != null && index >= 0 && index < m_size);
        if (m_data[index >> m_pagebits] == null)
            m_data[index >> m_pagebits] = new byte[m_pagesize];
        m_data[index >> m_pagebits][index & m_pagemask] = val;
    }

    public final int size() {
        return m_size;
    }

    // copy from another array of the same type
    public final void copyFrom(ChunkedByteArray other) {
        // alloc drops every existing page. Whole pages are then copied, including bytes past size
        // on the last page.
        alloc(other.m_size);

        // we must forcefully null pages which are null in 'other'
        for (int ipage = other.m_data.length - 1; ipage >= 0; --ipage) {
            if (other.m_data[ipage] != null) {
                m_data[ipage] = new byte[m_pagesize];
                System.arraycopy(other.m_data[ipage], 0, m_data[ipage], 0, m_pagesize);
            }
        }
    }

}
