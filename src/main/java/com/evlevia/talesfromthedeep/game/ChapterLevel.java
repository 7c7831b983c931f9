/*
 * Holds the complete state and rules for chapter levels 2 and 3: the room list, interactive sites,
 * the player's position and physics, health and lives, and the quest flags that gate doors and the
 * exit. The caller drives it each frame with update and sends jump and interact presses; animation
 * then copies the current position into the shared GameState for drawing, and objective gives the
 * current goal text. Doors move the player between rooms and set the respawn checkpoint. Finishing
 * the level adds to the score and sets a flag in the shared QuestInventory.
 */
package com.evlevia.talesfromthedeep.game;

public final class ChapterLevel {
    /**
     * FLOOR is the y of the ground line, and SPEED is horizontal movement in units per second.
     */
    public static final float FLOOR = 550f, SPEED = 190f, SUPPORT_START = 70f, SUPPORT_SPACING = 230f;
    /**
     * Values are ascending x positions, and passageCenter and signCenter both search this list.
     */
    public static final int[] MASONRY_ARCHES = {430, 783, 1110, 1463, 1800, 2153, 2490, 2843, 3160};
    // Snaps a position to the nearest masonry arch.
    public static float passageCenter(float x) { int best = MASONRY_ARCHES[0]; for (int a : MASONRY_ARCHES) if (Math.abs(a - x) < Math.abs(best - x)) best = a; return best; }
    // Sign offset alternates per arch; unknown positions use the odd-arch offset.
    public static float signCenter(float x) { for (int i = 0; i < MASONRY_ARCHES.length; i++) if (MASONRY_ARCHES[i] == x) return x - (i % 2 == 1 ? 147 : 194); return x - 147; }
    /**
     * Room index is its position in rooms, and width bounds movement to [50, width-80].
     */
    public static final class Room { public final String name, description; public final int width; public Room(String n, String d, int w) { name=n; description=d; width=w; } }
    /**
     * room and target are indices into rooms; target is -1 for every non-door site, and interact
     * checks target >= 0 to decide whether a site is a door.
     */
    public static final class Site { public final int room, target; public final float x; public final String id, label; Site(int r, float x, String id, String label, int target) { this.room=r; this.x=x; this.id=id; this.label=label; this.target=target; } }

    public final int number; public final Room[] rooms; public final Site[] sites; public final GameState actor = new GameState(); public final QuestInventory inventory;
    /**
     * y starts at FLOOR-72 because the player is 72 units tall with feet on FLOOR. Each circuits
     * entry is 0–3 and indexes setting, one entry each for circuits A, B and C.
     */
    public int room, health = 100, lives = 3, score; public float x = 140, y = FLOOR - 72, vy, elapsed, invulnerable, showerRemaining, messageRemaining; public boolean grounded = true, airClosed, coolingClosed, valveClosed, key, crowbar, fuse, power, overview, radio, log, complete, gameOver; public final int[] circuits = {0,0,0}; public String message = "", document;
    /**
     * The checkpoint is set only when passing through a door, so a death before any door respawns
     * in room 0 at x 140.
     */
    private int checkpointRoom; private float checkpointX = 140, phase; private boolean aidUsed, fuseInstalled;

    public ChapterLevel(int number, QuestInventory inventory, int score) {
        if (number != 2 && number != 3) throw new IllegalArgumentException("Chapter level must be 2 or 3");
        this.number = number; this.inventory = inventory; this.score = score; actor.facingRight = true;
        // Room order matters because Site.room and door targets refer to rooms by index.
        rooms = number == 2 ? new Room[]{new Room("Verbindungsgang", "Förderstrecke → · Hauptstrecke verschüttet", 2600), new Room("Wartungsumgang", "Rohrleitung beschädigt · Ventil vor Ort", 2800), new Room("Förderstrecke", "Werkzeugnische · Abbau · Materiallager", 3000), new Room("Werkzeugnische", "Werkzeug am Einsatzort · Leitung zur Arbeitsstelle", 1700), new Room("Arbeitsstelle", "Abgestellter Förderer · Persönliche Sachen vor Ort", 1600), new Room("Materiallager", "Notdurchgang zur Schaltstrecke →", 2400)} : new Room[]{new Room("Schaltstrecke", "Notstrom · Meldetafel · Streckentelefon", 2500), new Room("Schaltnische", "Reserveeinsatz in der Relaisstation · Schaltfolge am Pult", 1700), new Room("Relaisstation", "Relaiskästen · Ersatzteile · Störschreiber", 1800), new Room("Notausgang", "Weiter zur Maschinenhalle →", 1600)};
        sites = number == 2 ? new Site[]{site(0,636,"notice","Streckenplan ansehen"), door(0,1600,"Wartungsschacht Sohle 11",1), site(0,2350,"collapse","Verschüttung prüfen"), door(1,120,"Zum Verbindungsgang",0), site(1,680,"airValve","Ventil drehen"), site(1,900,"valve","Ventil drehen"), site(1,1120,"coolingValve","Ventil drehen"), door(1,2600,"Zur Förderstrecke",2), door(2,120,"Zum Wartungsumgang",1), door(2,850,"Werkzeugnische",3), door(2,1700,"Arbeitsstelle",4), door(2,2800,"Materiallager",5), door(3,120,"Zur Förderstrecke",2), site(3,1450,"crowbar","Brechstange nehmen"), door(4,120,"Zur Förderstrecke",2), site(4,700,"aid","Verbandskasten"), site(4,1300,"key","Henkelmann und Lagerschlüssel"), door(5,120,"Zur Förderstrecke",2), site(5,1000,"shower","Notdusche aktivieren"), site(5,2150,"exit","Verklemmte Ausgangstür öffnen")} : new Site[]{site(0,440,"overview","Schadensübersicht prüfen"), door(0,1000,"Schaltnische",1), door(0,1550,"Relaisstation",2), door(0,2150,"Notausgang",3), door(1,120,"Zur Schaltstrecke",0), site(1,600,"fusebox","Reserveeinsatz einsetzen"), site(1,740,"wiring","Schaltplan lesen"), site(1,980,"c0","Kreis A umschalten"), site(1,1190,"c1","Kreis B umschalten"), site(1,1400,"c2","Kreis C umschalten"), site(1,1580,"power","Notversorgung einschalten"), door(2,120,"Zur Schaltstrecke",0), site(2,800,"fuse","Reserveeinsatz nehmen"), site(2,1500,"log","Störungsprotokoll lesen"), site(2,1150,"radio","Streckentelefon versuchen"), door(3,120,"Zur Schaltstrecke",0), site(3,1350,"exit","Notausgang freigeben")};
        say(number == 2 ? "Na toll, alles dicht. Laut Schild komm ich durch den Wartungsumgang weiter." : "Stockfinster hier. Vielleicht krieg ich die Notversorgung wieder hin.");
    }
    /**
     * Doors and exits snap to the nearest arch; for example door(0,1600,…) lands on 1463 (137
     * away, versus 200 for 1800). Other sites keep their raw x.
     */
    private static Site site(int r,float x,String id,String l){return new Site(r,id.equals("exit")?passageCenter(x):x,id,l,-1);} private static Site door(int r,float x,String l,int t){return new Site(r,passageCenter(x),"door",l,t);}
    /**
     * Measures from the player's centre (x+22) and takes the closest site in the current room
     * within 95 units; on a tie the earlier site in the array wins.
     */
    public Site nearby(){if(!grounded||complete||gameOver)return null;Site best=null;float d=95f;for(Site s:sites)if(s.room==room&&Math.abs(x+22-s.x)<d){d=Math.abs(x+22-s.x);best=s;}return best;}
    /**
     * Clearing document also lets update and jump run again, since both do nothing while a
     * document is open.
     */
    public void dismiss(){document=null;}
    /**
     * A press while a document is open only closes it. On a door, x is placed 100 past the
     * matching return door; for example leaving room 1 for room 2 puts the player at min(2900,
     * 430+100) = 530. Each pickup adds its score only the first time. Circuits cycle 0→1→2→3→0, so
     * from the start A needs one press, B two and C three. The exit adds health+300 to the score.
     */
    public void interact(){if(document!=null){dismiss();return;}Site s=nearby();if(s==null)return;if(s.target>=0){if(number==2&&s.target==5&&!key){say("Abgeschlossen. Wo hat der Schichtführer seinen Schlüssel? Ich schau mal an der Arbeitsstelle.");return;} if(number==3&&s.target==3&&(!overview||!radio||!log)){say("Bevor ich weitergeh, muss ich die Meldetafel, das Telefon und das Störungsprotokoll prüfen.");return;} int old=room;room=s.target;x=140;for(Site prev:sites)if(prev.room==room&&prev.target==old){x=Math.min(rooms[room].width-100,prev.x+100);break;}y=FLOOR-72;vy=0;grounded=true;checkpointRoom=room;checkpointX=x;messageRemaining=0;return;} switch(s.id){case "notice":read("Streckenplan","Hier steht’s: über den Wartungsumgang zur Förderstrecke. Hinter der Rohrleitung gehen die Abzweige zur Werkzeugnische und zur Arbeitsstelle ab.");break;case "airValve":airClosed=!airClosed;say(airClosed?"Das war die Druckluft. Der Dampf kommt aus einer anderen Leitung.":"Druckluft ist wieder offen.");break;case "valve":valveClosed=true;say("So jetzt is` der Druck raus");break;case "coolingValve":coolingClosed=!coolingClosed;say(coolingClosed?"Das ist Kühlwasser. Ich muss die Dampfleitung verfolgen.":"Kühlwasser läuft wieder.");break;case "collapse":read("Kein Durchkommen","Die Stützen sind hin. Da grab ich lieber nicht dran rum. Ich nehm den Wartungsumgang.");break;case "crowbar":if(!crowbar){crowbar=true;score+=50;}read("Werkzeugnische","Eine Brechstange! Damit krieg ich bestimmt auch eine verklemmte Tür auf.");break;case "aid":if(!aidUsed){health=100;aidUsed=true;say("Dat tut gut. Mit dem Verband geht’s wieder.");}else say("Nix mehr drin. Den hab ich schon leer gemacht.");break;case "shower":health=100;showerRemaining=5;say("Ah, dat tut gut! Wieder fit für die nächste Strecke.");break;case "key":if(!key){key=true;score+=50;}read("Abgebrochene Schicht","Da liegt der Lagerschlüssel neben dem Henkelmann. Und das Schichtbuch hört mitten im Satz auf ... Die wollten wohl auch nur Feierabend machen.");break;case "fuse":if(!fuse){fuse=true;score+=50;}read("Reserveeinsatz","Der Reserveeinsatz sieht noch gut aus. Den bring ich zum Sicherungskasten in der Schaltnische.");break;case "fusebox":if(!fuse)say("Der Einsatz ist hin. Laut Schild liegt Ersatz in der Relaisstation.");else{fuseInstalled=true;say("Sitzt! Jetzt muss ich die Kreise nach dem Schaltplan einstellen.");}break;case "wiring":read("Schaltplan der Notversorgung","Also: A auf LICHT, B auf MELDUNG, C auf TELEFON. Mit Aktion schalt ich die Regler weiter, danach die Notversorgung ein. Die großen Maschinen bleiben aus.");break;case "c0":case "c1":case "c2":if(power)say("Läuft. Da dreh ich jetzt nicht mehr dran.");else{int c=s.id.charAt(1)-'0';circuits[c]=(circuits[c]+1)%4;say("Kreis "+(char)('A'+c)+": "+setting(circuits[c]));}break;case "power":if(!fuseInstalled)say("Erst muss der Reserveeinsatz in den Sicherungskasten.");else if(circuits[0]==1&&circuits[1]==2&&circuits[2]==3){if(!power){power=true;score+=100;}say("Geht doch! Licht, Meldetafel und Telefon haben wieder Strom. Zurück zur Schaltstrecke.");}else say("Noch nix. Ich muss A auf Licht, B auf Meldung und C auf Telefon stellen.");break;case "overview":if(!power)say("Die Tafel ist tot. Ich muss in der Schaltnische nach der Notversorgung sehen.");else{overview=true;read("Das gesamte Bergwerk","Streckenbruch auf 12, Druckabfall auf 11, Förderweg auf 10 dicht. Hauptschacht ausgefallen. Alles zur selben Uhrzeit ... Die Explosion hat die ganze Zeche erwischt.");}break;case "radio":if(!power)say("Kein Mucks. Das Telefon hat keinen Strom.");else{radio=true;read("Keine Antwort","Hallo? Schachtwache? Hört mich einer? Benne? ... Nur Knacken. Ob der normale Fluchtweg noch frei ist, kann mir wohl keiner sagen.");}break;case "log":log=true;read("Störungsprotokoll","Laut Protokoll: Druckstoß in allen Revieren, Hauptstrom automatisch aus. Die Notversorgung reicht nur für die Kontrollsysteme. Für die Förderung muss ich zur Maschinenhalle.");break;case "exit":if(number==2&&!crowbar)say("Die Tür klemmt. Ich brauch was aus der Werkzeugnische, um die aufzuhebeln.");else if(number==3&&(!power||!overview||!radio||!log))say("Erst mal rausfinden, wie’s um die Zeche steht.");else{complete=true;score+=health+300;inventory.supplyCleared|=number==2;inventory.mineDamageKnown|=number==3;}break;}}
    /**
     * Throws for values outside 0–3; interact only produces values in that range.
     */
    public static String setting(int v){return new String[]{"AUS","LICHT","MELDUNG","TELEFON"}[v];}
    /**
     * The title is not stored; opening the document clears the speech timer and stops the walking
     * pose.
     */
    private void read(String title,String text){document=text;messageRemaining=0;actor.walking=false;}
    /**
     * Shows speech for at least 6 seconds, longer for long text: a 170-character line lasts 10
     * seconds.
     */
    private void say(String text){message=text;messageRemaining=Math.max(6f,text.length()/17f);}
    /**
     * With an upward speed of 440 and gravity of 1250 in update, a jump peaks about 77 units high
     * after about 0.35 seconds.
     */
    public void jump(){if(document==null&&grounded&&!complete&&!gameOver){vy=-440f;grounded=false;}}
    /**
     * Steam is on for 1.7 seconds of every 4-second cycle, when elapsed mod 4 is between 1 and
     * 2.7, and only the "valve" site stops it; the air and cooling valves have no effect on it.
     */
    public boolean steamActive(){return number==2&&room==1&&!valveClosed&&(elapsed%4)>1&&(elapsed%4)<2.7f;}
    /**
     * -1000 means no obstacle, since x never goes below 50 and so can never overlap the range
     * -1000 to -930.
     */
    public float obstacleX(){return number==2?(room==0?1000:room==1?1750:room==5?1450:-1000):-1000;}
    /**
     * Returns at once while a document is open, which pauses timers and movement. The obstacle
     * blocks the player only while the feet are below FLOOR-40, so a jump must rise more than 40
     * units to pass it. Each steam hit costs 15 health followed by 1.5 seconds of invulnerability,
     * so from 100 health the seventh hit (-5) loses a life and respawns the player at the
     * checkpoint.
     */
    public void update(float dt,boolean left,boolean right){if(complete||gameOver||document!=null)return;elapsed+=dt;showerRemaining=Math.max(0,showerRemaining-dt);messageRemaining=Math.max(0,messageRemaining-dt);invulnerable=Math.max(0,invulnerable-dt);float dir=left==right?0:right?SPEED:-SPEED;float next=Math.max(50,Math.min(rooms[room].width-80,x+dir*dt));float block=obstacleX();if(y+72>FLOOR-40&&next+44>block&&next<block+70)next=x;phase=WalkMotion.advance(phase,Math.abs(next-x));actor.walking=next!=x&&grounded;x=next;if(left!=right)actor.facingRight=right;if(!grounded){vy+=1250f*dt;y+=vy*dt;if(y>=FLOOR-72){y=FLOOR-72;vy=0;grounded=true;}}if(steamActive()&&x+44>1330&&x<1400&&y+72>FLOOR-160&&invulnerable==0){health-=15;invulnerable=1.5f;if(health<=0){lives--;if(lives<=0){gameOver=true;return;}health=100;room=checkpointRoom;x=checkpointX;y=FLOOR-72;vy=0;grounded=true;say("Puh ... Erst mal Luft holen. Da muss ich besser aufpassen.");}}}
    /**
     * Returns the same actor object each call, refreshed from the current fields.
     */
    public GameState animation(){actor.playerX=x;actor.playerY=y;actor.velocityY=vy;actor.walkPhase=phase;actor.grounded=grounded;actor.introComplete=true;actor.gameOver=gameOver;actor.levelComplete=complete;return actor;}
    /**
     * The goals follow the order of the door and exit checks in interact: for chapter 2 crowbar
     * then key, and for chapter 3 power, overview, radio, then log.
     */
    public String objective(){if(number==2)return !crowbar?"Umweg erkunden · Werkzeugnische finden":!key?"Lagerschlüssel an der Arbeitsstelle suchen":"Durch das Materiallager zur Schaltstrecke";if(!power)return "Notversorgung wiederherstellen";if(!overview)return "Schadensübersicht in der Schaltstrecke prüfen";if(!radio)return "Streckentelefon versuchen";if(!log)return "Störungsprotokoll in der Relaisstation prüfen";return "Zum Notausgang · Maschinenhalle erreichen";}
}
