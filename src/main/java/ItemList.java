import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;

// элементы одной папки из хранилища, связанные через next
class ItemList {
    /**
     * Record id to folder type, so that loading a folder reads only its own records. Dropped
     * (null) when the store is compacted, since record ids change then.
     */
    static Hashtable cache = null;

    MailItem head = null;
    int type;

    /**
     * Loads every record whose type bits (the low 4 bits of flags) equal type; -1 loads none.
     */
    ItemList(int type) {
        this.type = type;
        if (type < 0) return;
        try {
            if (cache == null) cache = new Hashtable(50);
            RecordEnumeration re = MailMan.recordStore.enumerateRecords(null, null, false);
            while (re.hasNextElement()) {
                int id = re.nextRecordId();
                Integer known = (Integer)cache.get(new Integer(id));
                if (known != null && known.intValue() != type) continue;
                byte[] data = MailMan.recordStore.getRecord(id);
                int recordType = MailItem.readInt(data, 0) & 0x0F;
                cache.put(new Integer(id), new Integer(recordType));
                if (recordType != type) continue;
                MailItem item = newItem(type);
                if (item == null || !item.load(data, data.length)) continue;
                item.slot = id;
                item.folderId = type;
                item.next = head;
                head = item;
            }
            re.destroy();
        } catch (Throwable err) {
        }
    }

    // элемент для типа папки
    static MailItem newItem(int type) {
        switch (type) {
            case 1: return new MailMessage();
            case 2: case 4: return new OutgoingMessage();
            case 6: return new AccountLogin();
            case 7: return new MailAccount();
        }
        return null;
    }

    /**
     * Keeps in the chain only the items that have a bit of mask in their flags; 0 keeps all.
     */
    void setFilter(int mask) {
        if (mask == 0) return;
        MailItem prev = null;
        for (MailItem item = head; item != null; item = item.next) {
            if ((item.flags & mask) == 0) continue;
            if (prev == null) head = item;
            else prev.next = item;
            prev = item;
        }
        if (prev == null) head = null;
        else prev.next = null;
    }

    /**
     * Puts the item in this folder and writes it: a new item (slot < 0) is added and linked at the
     * head, one with a slot is rewritten in place and not relinked. Null when writing fails.
     */
    MailItem addItem(MailItem item, boolean save) {
        item.flags = (item.flags & ~0x0F) | type;
        item.folderId = type;
        if (!save) return item;
        try {
            ByteBuffer data = item.serialize();
            if (item.slot < 0) {
                item.slot = MailMan.recordStore.addRecord(data.getData(), 0, data.size());
                item.next = head;
                head = item;
            } else {
                MailMan.recordStore.setRecord(item.slot, data.getData(), 0, data.size());
            }
            if (cache != null) cache.put(new Integer(item.slot), new Integer(type));
            return item;
        } catch (Throwable err) {
            return null;
        }
    }
}
