/*
 * Saves up to three game slots in a MIDP record store, each as four ints: a used flag, a screen
 * number, a chapter and a stage. openStore must run before any load or write, since it opens the
 * store and fills recordIds, creating three empty records on first use. getSlotMask loads every
 * slot into slotData, writeSlot fills a slot from the tile map and stores it, and restoreSlot
 * copies cached values back into the map.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class SaveData {
    public RecordStore store;
    /**
     * Cache of each slot's four ints, zero until loaded or written.
     */
    public int[][] slotData;
    public int[] recordIds;

    public SaveData() {
        recordIds = new int[3];
        slotData = new int[3][];
        for (int i = 0; i < 3; ++i) {
            slotData[i] = new int[4];
        }
    }

    public final void openStore() {
        try {
            if (store == null) {
                store  = RecordStore.openRecordStore("SavingPrivate", true);
            }

            // A new store gets three empty records whose ids are kept in slot order.
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < 3; ++i) {
                    recordIds[i] = store.addRecord(null, 0, 0);
                }
                return;
            }

            // The three slot records are assumed to be the last ones added
            int activeRecord = store.getNextRecordID();
            for (int i = 0; i < 3; ++i) {
                recordIds[i] = activeRecord - 3 + i;
            }
            return;
        } catch (RecordStoreException e) {
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    private String loadSlot(int slot) {
        try {
            byte[] record;
            // An empty record comes back as null, so the slot's cache is left untouched.
            if ((record = store.getRecord(recordIds[slot])) == null) {
                return null;
            }

            ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
            DataInputStream dataInput = new DataInputStream(byteInput);
            try {
                switch (slot) {
                    case 0:
                    case 1:
                    case 2:
                        for (int i = 0; i < 4; ++i) {
                            // A short record raises EOFException partway through, leaving the
                            // earlier ints of this slot already replaced.
                            slotData[slot][i] = dataInput.readInt();
                        }
                        return "0";
                    default:
                        return "0";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return null;
        }
    }

    public final void writeSlot(int slot, TileMap map) {
        try {
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            try {
                switch (slot) {
                    case 0:
                    case 1:
                    case 2:
                        // Flag 1 is what getSlotMask counts as a used slot.
                        slotData[slot][0] = 1;
                        // Field 1 is 3 at chapter 0, stage 0, and 6 otherwise;
                        // restoreSlot copies it into screenNumber.
                        if (map.chapter == 0 && map.stage == 0) {
                            slotData[slot][1] = 3;
                        } else {
                            slotData[slot][1] = 6;
                        }
                        slotData[slot][2] = map.chapter;
                        slotData[slot][3] = map.stage;

                        for (int i = 0; i < 4; ++i) {
                            dataOutput.writeInt(slotData[slot][i]);
                        }
                        break;
                    default:
                        break;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            byte[] bytes = byteOutput.toByteArray();
            // setRecord replaces the record in place, so the id derived by openStore stays valid.
            store.setRecord(recordIds[slot], bytes, 0, bytes.length);
            return;
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return;
        }
    }

    public final void closeStore() {
        try {
            if (store != null) {
                store.closeRecordStore();
                // openStore opens the store again.
                store = null;
                return;
            }
        } catch (RecordStoreException e) {
            e.printStackTrace();
            return;
        }
    }

    // Bit mask of the slots that hold a saved game
    public final int getSlotMask() {
        for (int i = 0; i < 3; ++i) {
            this.loadSlot(i);
        }
        int result = 0;
        // Example: slots 0 and 2 used give 1 + 4 = 5.
        if (slotData[0][0] == 1) {
            ++result;
        }
        if (slotData[1][0] == 1) {
            result += 2;
        }
        if (slotData[2][0] == 1) {
            result += 4;
        }
        return result;
    }

    public final void restoreSlot(int slot, TileMap map) {
        // Reads only the cache, so the slot must have been loaded by getSlotMask or written by
        // writeSlot first.
        map.screenNumber = slotData[slot][1];
        map.chapter = slotData[slot][2];
        map.stage = slotData[slot][3];
        map.pauseMenu = 0;
    }
}
