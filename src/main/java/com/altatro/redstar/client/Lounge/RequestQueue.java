/*
 * Loads promotional tasks (AdBanner and AnimatedSprite, both LoungeTask) for the lounge and plays
 * them one at a time. Server data comes in through loadPending, which queues names in
 * pendingNames, their records in pendingData and a copy in the record store. update is called
 * repeatedly: it starts run on a new thread to turn pending names into tasks in entries, makes a
 * paused task current, removes finished tasks, then saves and reports loadedNames. A tournament
 * mode sets the queue aside for a single banner. update and run share the vectors and the running
 * flag.
 */
package com.altatro.redstar.client.Lounge;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import com.altatro.redstar.client.core.multiplayer.NetworkManager;
import com.altatro.redstar.client.extra.RecordStorage;

/**
 * Queue of lounge tasks (banners and sprites) that is loaded in the background and shown one at a
 * time. A stored list of loaded names is kept in step with entries by name. Entry "2" in
 * pendingNames stands for a generic banner request that has no stored data.
 */
final class RequestQueue implements Runnable {
   NetworkManager connection;
   LoungeController owner;
   /**
    * Durations in ms copied into each new task's lastTime; loadPending replaces them with the
    * server's values.
    */
   long spriteDuration = 30000L;
   long bannerDuration = 30000L;
   /**
    * Set from the sprite's lastFrame when a sprite becomes current.
    */
   int stripLength = 0;
   int stripFrame = 0;
   int pageWidth;
   int pageHeight;
   /**
    * True while a sprite is current; waiting is true while a banner is current or a tournament has
    * started, and paint draws only when waiting is false.
    */
   public boolean loading = false;
   String pendingTournament;
   boolean tournMode = false;
   boolean waiting = false;
   AdBanner adBanner;
   public String activeName;
   public String activeTag;
   public String activeInfo;
   /**
    * Counts generic banners that came back closed; another "2" is queued only while this stays
    * below maxAddAttempts.
    */
   int addAttempts = 0;
   int maxAddAttempts = 3;
   /**
    * Record key under which saveNames stores loadedNames.
    */
   String storeName = "addnames";
   Vector pendingNames = new Vector();
   /**
    * Serialized records, read in run at the same index as the name taken from pendingNames.
    */
   Vector pendingData = new Vector();
   /**
    * Names loaded in this session; saved on each change and reported to the server. It starts
    * empty, so names from the store go back through pendingNames.
    */
   Vector loadedNames = new Vector();
   Vector entries = new Vector();
   /**
    * Index into entries of the task now shown, or -1 when none is.
    */
   int currentIndex = -1;
   boolean running = false;
   /**
    * Set by clear; it halts update and the run loop, and nothing in this class sets it back to
    * false.
    */
   boolean stopped = false;
   long startDelay = 10000L;
   /**
    * Set on the first update; nothing starts until startDelay ms after it.
    */
   long firstUpdateTime = 0L;
   boolean enabled = true;

   public RequestQueue(NetworkManager connection, LoungeController owner, int pageWidth, int pageHeight) {
      this.owner = owner;
      this.connection = connection;
      this.pageWidth = pageWidth;
      this.pageHeight = pageHeight;
      this.restoreQueue();
   }

   /**
    * Reads two duration ints and a signed count byte (a value above 127 reads as negative, so
    * nothing is read), then per entry a type, name, title, label and timer int; type 0 also
    * carries a frame count and frame names. Each entry is written again in the layout run reads.
    * Any failure stops reading, and entries already queued stay.
    */
   final void loadPending(DataInputStream stream) {
      try {
         this.spriteDuration = stream.readInt();
         this.bannerDuration = stream.readInt();
         byte count = stream.readByte();

         for(int i = 0; i < count; ++i) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            byte type = stream.readByte();
            String name = NetworkManager.insertPlatformPrefix(stream.readUTF());
            String title = stream.readUTF();
            String label = stream.readUTF();
            int timer = stream.readInt();
            dos.writeByte(type);
            // Type 1 records get a mode byte of 0, so run stores them and builds the banner in
            // mode 0.
            if(type == 1) {
               dos.writeByte(0);
            }

            dos.writeUTF(title);
            dos.writeUTF(label);
            dos.writeByte(0);
            // writeByte keeps only the low 8 bits of the timer.
            dos.writeByte(timer);
            String[] frameNames;
            int frameCount;
            int j;
            if(type == 0) {
               frameCount = stream.readByte();
               dos.writeByte(frameCount);
               frameNames = new String[frameCount];

               for(j = 0; j < frameCount; ++j) {
                  frameNames[j] = NetworkManager.insertPlatformPrefix(stream.readUTF());
                  dos.writeUTF(frameNames[j]);
               }

               // Type 0 and type 1 are queued. Other types are skipped, name and data alike.
               this.pendingNames.addElement(name);
            } else if(type == 1) {
               this.pendingNames.addElement(name);
            } else {
               continue;
            }

            this.pendingData.addElement(baos.toByteArray());
            // The name + "Data" key is how restoreQueue finds the record again.
            RecordStorage.putRecord(name + "Data", baos.toByteArray(), false);
         }

      } catch (Throwable e) {
      }
   }

   /**
    * Sends header byte -27 with subtype 2 when chosen and 1 otherwise, then the name.
    */
   final void reportBanner(String name, boolean chosen) {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos;
         (dos = new DataOutputStream(baos)).writeByte(-27);
         byte type;
         if(chosen) {
            type = 2;
         } else {
            type = 1;
         }

         dos.writeByte(type);
         dos.writeUTF(name);
         this.connection.sendReliable(baos.toByteArray(), 1);
      } catch (Throwable e) {
      }
   }

   /**
    * The download state is reset only while a run pass is running and the state is nonzero.
    */
   final synchronized void clear() {
      this.entries.removeAllElements();
      this.adBanner = null;
      this.stopped = true;
      if(this.running && this.connection.getDownloadState() != 0) {
         this.connection.resetDownloadState();
      }

   }

   /**
    * Runs each task before dropping it, then empties loadedNames; saveNames writes and reports the
    * empty list.
    */
   final synchronized void reset() {
      int size = this.entries.size();

      for(int i = 0; i < size; ++i) {
         LoungeTask task = (LoungeTask)this.entries.elementAt(i);
         task.run();
      }

      this.entries.removeAllElements();
      this.loadedNames.removeAllElements();
      this.saveNames();
      this.currentIndex = -1;
      this.waiting = false;
      this.loading = false;
   }

   /**
    * Stores a count byte followed by the names; the report is sent even when the write fails.
    */
   private void saveNames() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos;
         (dos = new DataOutputStream(baos)).writeByte(this.loadedNames.size());

         for(int i = 0; i < this.loadedNames.size(); ++i) {
            dos.writeUTF((String)this.loadedNames.elementAt(i));
         }

         RecordStorage.putRecord(this.storeName, baos.toByteArray(), false);
      } catch (Throwable e) {
      }

      this.reportLoadedNames();
   }

   /**
    * A generic "2" request is queued first when the connection is enabled. Each stored name is
    * queued with its bytes only if its name + "Data" record still exists; others are dropped.
    */
   private void restoreQueue() {
      try {
         if(this.connection.enabled) {
            this.pendingNames.addElement("2");
         }

         DataInputStream dis;
         if((dis = RecordStorage.readRecord(this.storeName)) != null) {
            byte count = dis.readByte();

            for(int i = 0; i < count; ++i) {
               String id = dis.readUTF();
               DataInputStream rec;
               if((rec = RecordStorage.readRecord(id + "Data")) != null) {
                  this.pendingNames.addElement(id);
                  byte[] data = new byte[rec.available()];
                  rec.read(data);
                  this.pendingData.addElement(data);
               }
            }
         }
      } catch (Throwable e) {
      }

      // With nothing pending, no run pass will call saveNames, so the list (still empty here) is
      // reported now.
      if(this.pendingNames.size() == 0) {
         this.reportLoadedNames();
      }

   }

   final synchronized void update() {
      if(this.stopped) {
         return;
      }

      if(this.firstUpdateTime == 0L) {
         this.firstUpdateTime = System.currentTimeMillis();
      }

      // Nothing new starts within startDelay ms of the first update.
      long readyTime = this.firstUpdateTime + this.startDelay;
      if(readyTime > System.currentTimeMillis()) {
         return;
      }

      // Loads when a tournament name is pending and there is no banner or the current one has
      // looped. Otherwise it polls the banner, and once it is looping and not paused, drops it and
      // leaves tournament mode if nothing else is pending.
      if(this.tournMode) {
         if(this.pendingTournament != null && (this.adBanner == null || !this.adBanner.looping)) {
            (new Thread(this)).run();
         } else {
            this.adBanner.isReady();
            if(!this.adBanner.paused && this.adBanner.looping) {
               this.waiting = false;
               if(this.pendingTournament == null) {
                  this.tournMode = false;
               }

               this.adBanner = null;
               System.gc();
               return;
            }

            return;
         }

         return;
      } else {
         // Finished tasks are run, removed and their names dropped (except mode 2 banners), and
         // the list is saved; the index and size drop by one to stay in step after a removal. The
         // first paused task becomes current.
         if(this.currentIndex == -1) {
            if(!this.enabled) {
               return;
            }

            int size = this.entries.size();

            for(int idx = 0; idx < size; ++idx) {
               LoungeTask task = (LoungeTask)this.entries.elementAt(idx);
               if(task.isReady()) {
                  if(this.connection.enabled) {
                     // A finished generic banner queues another generic request.
                     if(task instanceof AdBanner && ((AdBanner)task).mode == 2) {
                        this.pendingNames.addElement("2");
                     }
                  }

                  task.run();
                  boolean keepName = false;
                  if(task instanceof AdBanner && ((AdBanner)task).mode == 2) {
                     keepName = true;
                  }

                  if(!keepName) {
                     this.loadedNames.removeElement(task.name);
                  }

                  this.entries.removeElementAt(idx);
                  this.saveNames();
                  this.currentIndex = -1;
                  this.waiting = false;
                  this.loading = false;
                  this.activeName = null;
                  this.activeTag = null;
                  this.activeInfo = null;
                  --idx;
                  --size;
               } else {
                  if(task.paused) {
                     this.activeName = task.title;
                     if(this.activeName != null && this.activeName.length() == 0) {
                        this.activeName = null;
                     }

                     this.activeTag = task.label;
                     this.activeInfo = task.name;
                     this.currentIndex = idx;
                     // A banner sets waiting so paint skips it; a sprite sets loading.
                     if(task.kind == 1) {
                        this.adBanner = (AdBanner)task;
                        this.waiting = true;
                        this.loading = false;
                     } else {
                        if(task.kind != 0) {
                           return;
                        }

                        this.waiting = false;
                        this.loading = true;
                        // the banner strip's timeline is the sprite's frame count
                        this.stripLength = ((AnimatedSprite)task).lastFrame;
                     }

                     return;
                  }
               }
            }
         } else {
            // When the current task has finished it is removed; if it is no longer paused but
            // unfinished, it goes to the back of the queue.
            LoungeTask task;
            if((task = (LoungeTask)this.entries.elementAt(this.currentIndex)).isReady()) {
               task.run();
               this.entries.removeElementAt(this.currentIndex);
               boolean keepName = false;
               if(task instanceof AdBanner && ((AdBanner)task).mode == 2) {
                  keepName = true;
               }

               if(!keepName) {
                  this.loadedNames.removeElement(task.name);
                  this.saveNames();
               }

               this.currentIndex = -1;
               this.waiting = false;
               this.loading = false;
            } else if(!task.paused) {
               // move the unfinished entry to the back of the queue
               this.waiting = false;
               this.loading = false;
               this.entries.removeElementAt(this.currentIndex);
               this.currentIndex = -1;
               this.entries.addElement(task);
            }
         }

         // Starts a loader thread when none is running, the queue is enabled or in tournament
         // mode, and names are pending; in tournament mode a tournament name must be pending too.
         if(!this.running && (this.enabled || this.tournMode) && this.pendingNames.size() > 0) {
            if(this.tournMode && this.pendingTournament == null) {
               return;
            }

            this.running = true;
            (new Thread(this)).start();
         }

      }
   }

   /**
    * Since a current banner sets waiting, only a current sprite is drawn here.
    */
   final void paint(Graphics g) {
      if(!this.waiting && this.currentIndex != -1) {
         ((AnimatedSprite)this.entries.elementAt(this.currentIndex)).draw(g);
      }

   }

   public final void run() {
      // In tournament mode, one banner is loaded for pendingTournament and the name is added to the
      // "tournAdds" record without duplicates.
      if(this.tournMode) {
         if(this.pendingTournament != null) {
            this.adBanner = new AdBanner(this.pendingTournament, this, 1);
            if(this.adBanner.closed) {
               this.finishTourn();
            } else {
               try {
                  DataInputStream dis;
                  byte count = (dis = RecordStorage.readRecord("tournAdds")) == null ? 0 : dis.readByte();
                  Vector names = new Vector();

                  for(int i = 0; i < count; ++i) {
                     names.addElement(dis.readUTF());
                  }

                  if(!names.contains(this.pendingTournament)) {
                     names.addElement(this.pendingTournament);
                  }

                  ByteArrayOutputStream baos = new ByteArrayOutputStream();
                  DataOutputStream dos;
                  (dos = new DataOutputStream(baos)).writeByte(names.size());

                  for(int i = 0; i < names.size(); ++i) {
                     dos.writeUTF((String)names.elementAt(i));
                  }

                  RecordStorage.putRecord("tournAdds", baos.toByteArray(), false);
               } catch (Throwable e) {
               }
            }

            this.pendingTournament = null;
         }

         this.running = false;
      } else {
         if(this.enabled) {
            // stopped is checked before each name; a failure on one name is swallowed and the loop
            // goes on.
            for(int idx = 0; idx < this.pendingNames.size(); ++idx) {
               try {
                  if(this.stopped) {
                     return;
                  }

                  String id;
                  if((id = (String)this.pendingNames.elementAt(idx)).equals("2")) {
                     if(this.connection.enabled) {
                        AdBanner task = new AdBanner("", this, 2);
                        // A closed generic banner is removed and requeued at the end while
                        // addAttempts < maxAddAttempts (3).
                        if(!task.closed) {
                           task.lastTime = this.bannerDuration;
                           this.entries.addElement(task);
                           this.pendingNames.removeElementAt(idx);
                        } else {
                           this.pendingNames.removeElementAt(idx);
                           ++this.addAttempts;
                           if(this.addAttempts < this.maxAddAttempts) {
                              this.pendingNames.addElement("2");
                           }
                        }
                     }
                  } else {
                     byte[] data = (byte[])this.pendingData.elementAt(idx);
                     ByteArrayInputStream bais = new ByteArrayInputStream(data);
                     DataInputStream dis;
                     // The first record byte is the type; for type 1 the next byte is the banner
                     // mode, and mode 0 records are written back to the store.
                     byte type = (dis = new DataInputStream(bais)).readByte();
                     this.pendingData.removeElementAt(idx);
                     this.pendingNames.removeElementAt(idx);
                     // a name the server listed again while it was pending is loaded once
                     if(this.loadedNames.contains(id)) {
                        continue;
                     }
                     if(type == 1) {
                        byte mode;
                        if((mode = dis.readByte()) == 0) {
                           RecordStorage.putRecord(id + "Data", data, false);
                        }

                        AdBanner task = new AdBanner(id, this, mode);
                        // A closed task is not queued, but its name is still added to loadedNames
                        // below.
                        if(!task.closed) {
                           task.lastTime = this.bannerDuration;
                           this.entries.addElement(task);
                        }
                     } else if(type == 0) {
                        // Sprites are sized to the page, and their record is stored only when the
                        // sprite opens.
                        AnimatedSprite task = new AnimatedSprite(id, this, this.pageWidth, this.pageHeight);
                        if(!task.closed) {
                           task.lastTime = this.spriteDuration;
                           this.entries.addElement(task);
                           RecordStorage.putRecord(id + "Data", data, false);
                        }
                     }

                     this.loadedNames.addElement(id);
                  }
               } catch (Throwable e) {
               }
            }

            this.saveNames();
         }

         this.running = false;
      }
   }

   /**
    * For a current banner, startTime moves back so cycleDelay + scrollDuration have already
    * elapsed: if now < startTime + delay + scroll, startTime becomes now - delay - scroll.
    */
   final void pause() {
      this.enabled = false;
      if(this.currentIndex != -1) {
         LoungeTask task;
         if((task = (LoungeTask)this.entries.elementAt(this.currentIndex)).kind == 1) {
            this.adBanner = (AdBanner)task;
            if(System.currentTimeMillis() < this.adBanner.startTime + this.adBanner.cycleDelay + this.adBanner.scrollDuration) {
               this.adBanner.startTime = System.currentTimeMillis() - this.adBanner.cycleDelay - this.adBanner.scrollDuration;
            }
         } else if(task.kind == 0) {
            AnimatedSprite sprite;
            (sprite = (AnimatedSprite)task).player.d(0);
            sprite.player.f();
         }
      }

   }

   /**
    * Only re-enables the queue; the next update resumes scanning and loading.
    */
   final void resume() {
      this.enabled = true;
   }

   /**
    * Null or empty names are ignored. The first request enters tournament mode, sets waiting so
    * paint skips drawing, and clears the shown texts.
    */
   final void requestTournament(String name) {
      if(name != null && name.length() > 0) {
         if(!this.tournMode) {
            this.pendingTournament = NetworkManager.insertPlatformPrefix(name);
            this.tournMode = true;
            this.waiting = true;
            this.activeName = null;
            this.activeTag = null;
            this.activeInfo = null;
         } else {
            // While a tournament is active, a new name replaces the pending one only after the
            // current banner has finished looping.
            if(this.adBanner == null || this.adBanner.looping) {
               this.pendingTournament = NetworkManager.insertPlatformPrefix(name);
            }

         }
      }
   }

   /**
    * Applies the same startTime rewind as pause and marks the banner looping, so update drops it
    * on its next poll.
    */
   final void finishTourn() {
      if(this.adBanner != null) {
         this.adBanner.startTime = System.currentTimeMillis() - this.adBanner.cycleDelay - this.adBanner.scrollDuration;
         this.adBanner.looping = true;
      }

   }

   /**
    * Sends the server the list of loaded names: the same -27 header as reportBanner with subtype 0,
    * then a count and the names.
    */
   private void reportLoadedNames() {
      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos;
         (dos = new DataOutputStream(baos)).writeByte(-27);
         dos.writeByte(0);
         // The count is an int here, while saveNames stores a single byte.
         dos.writeInt(this.loadedNames.size());

         for(int i = 0; i < this.loadedNames.size(); ++i) {
            dos.writeUTF((String)this.loadedNames.elementAt(i));
         }

         this.connection.sendReliable(baos.toByteArray(), 1);
      } catch (Throwable e) {
      }

   }
}
