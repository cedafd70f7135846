// Stand-in game: the server world with its console (one command a line), started plain or by a loader stand-in.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.EnderDragonPart;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class Game {
    private static final String SAVE_FILE = "entities.dat";

    private final MinecraftServer server;
    private final boolean client;
    // saved players, by name, restored when they join again
    private final Map<String, CompoundTag> savedPlayers = new LinkedHashMap<>();
    // vanilla leashes to saved holders that have not joined yet
    private final Map<Mob, UUID> pendingLeashHolders = new LinkedHashMap<>();
    private ModClient modClient;
    private boolean stopped;

    private Game(Path worldDirectory, boolean client) {
        Path absolute = worldDirectory.toAbsolutePath().normalize();
        this.server = new MinecraftServer(absolute, absolute.getParent());
        this.client = client;
    }

    /** A plain start, with no loader: {@code server|client WORLD_DIR}. */
    public static void main(String[] args) throws IOException {
        run(args);
    }

    /** Starts the game from {@code server|client WORLD_DIR} and runs the console on standard input. */
    public static void run(String[] args) throws IOException {
        if (args.length != 2 || !(args[0].equals("server") || args[0].equals("client"))) {
            throw new IllegalArgumentException("usage: server|client WORLD_DIR");
        }
        Game game = start(Path.of(args[1]), args[0].equals("client"));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        PrintStream out = System.out;
        String line;
        while (!game.stopped && (line = in.readLine()) != null) {
            String result = game.execute(line);
            if (!result.isEmpty()) {
                out.println(result);
            }
        }
        if (!game.stopped) {
            game.execute("stop");
        }
    }

    /** Creates the server on that world folder (its parent is the server folder), loads what was saved and starts it. */
    public static Game start(Path worldDirectory, boolean client) throws IOException {
        Game game = new Game(worldDirectory, client);
        Files.createDirectories(game.server.getWorldPath(LevelResource.ROOT));
        game.load();
        for (GameHooks hooks : GameHooks.ALL) {
            hooks.serverStarting(game.server);
        }
        return game;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel level() {
        return server.overworld();
    }

    /** Runs one console line and answers what it did; an error is answered, not thrown. */
    public String execute(String line) {
        String[] words = line.trim().split("\\s+");
        if (words[0].isEmpty()) {
            return "";
        }
        try {
            String result = runCommand(words);
            if (modClient != null) {
                modClient.mirror();
            }
            return result;
        } catch (RuntimeException | IOException failure) {
            return "error: " + failure.getMessage();
        }
    }

    private String runCommand(String[] w) throws IOException {
        ServerLevel level = level();
        switch (w[0]) {
            case "setblock" -> {
                need(w, 5);
                // Only a fence or air can be placed, unlike vanilla /setblock, which takes any
                // block state.
                level.setBlock(blockPos(w, 1), w[4].equals("fence") ? Blocks.OAK_FENCE : requireAir(w[4]));
                return "set " + w[4] + " at " + blockPos(w, 1);
            }
            case "summon" -> {
                need(w, 6);
                // The word after the type is a name that must be free, unlike vanilla /summon,
                // which takes the position and optional NBT right after the type.
                EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(w[1]));
                if (type == null || type == net.minecraft.world.entity.EntityTypes.PLAYER) {
                    throw new IllegalArgumentException("unknown entity type " + w[1]);
                }
                requireFreeName(w[2]);
                Entity entity = type.create(level);
                entity.setName(w[2]);
                entity.setPos(num(w[3]), num(w[4]), num(w[5]));
                level.addFreshEntity(entity);
                return "summoned " + w[2] + " (" + type + ")";
            }
            case "join" -> {
                need(w, 5);
                requireFreeName(w[1]);
                boolean withMod = w.length > 5 && w[5].equals("mod");
                if (withMod && (!client || modClient != null)) {
                    throw new IllegalArgumentException(client ? "the mod client has joined already" : "a server start has no mod client");
                }
                ServerPlayer player = new ServerPlayer(level, w[1]);
                // Saved player data is found by name, unlike vanilla, which keeps each player's
                // data under their UUID.
                CompoundTag saved = savedPlayers.remove(w[1]);
                if (saved != null) {
                    readEntity(player, saved);
                }
                player.setPos(num(w[2]), num(w[3]), num(w[4]));
                level.addFreshEntity(player);
                pendingLeashHolders.entrySet().removeIf((pending) -> pending.getValue().equals(player.getUUID()) && leash(pending.getKey(), player));
                if (withMod) {
                    modClient = new ModClient(this, player);
                }
                return w[1] + " joined" + (withMod ? " with the mod" : "");
            }
            case "leave" -> {
                need(w, 2);
                ServerPlayer player = player(w[1]);
                for (GameHooks hooks : GameHooks.ALL) {
                    hooks.playerLeft(player);
                }
                savedPlayers.put(player.getName().getString(), writeEntity(player));
                player.discard();
                if (modClient != null && modClient.getServerPlayer() == player) {
                    modClient = null;
                }
                return w[1] + " left";
            }
            case "gamemode" -> {
                need(w, 3);
                // Only the instabuild flag changes, and only creative and survival are known,
                // unlike vanilla, which also has adventure and spectator and sets flying and
                // invulnerability with the mode.
                player(w[2]).getAbilities().instabuild = switch (w[1]) {
                    case "creative" -> true;
                    case "survival" -> false;
                    default -> throw new IllegalArgumentException("unknown game mode " + w[1]);
                };
                return w[2] + " is in " + w[1];
            }
            case "give" -> {
                need(w, 3);
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.tryParse(w[2]));
                if (item == null || item == Items.AIR) {
                    throw new IllegalArgumentException("unknown item " + w[2]);
                }
                boolean offhand = w[w.length - 1].equals("offhand");
                int count = w.length > 3 && !w[3].equals("offhand") ? Integer.parseInt(w[3]) : 1;
                ServerPlayer player = player(w[1]);
                // The stack replaces whatever that hand held, unlike vanilla /give, which adds it
                // to the inventory and drops what does not fit.
                player.setItemInHand(offhand ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND, new ItemStack(item, count));
                return "gave " + count + " " + item + " to " + w[1];
            }
            case "clear" -> {
                need(w, 2);
                ServerPlayer player = player(w[1]);
                // Only the two hands are emptied, where vanilla /clear empties the whole
                // inventory.
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
                return "cleared " + w[1];
            }
            case "sneak" -> {
                need(w, 3);
                player(w[1]).setShiftKeyDown(w[2].equals("on"));
                return w[1] + " sneaking " + w[2];
            }
            case "use" -> {
                need(w, 3);
                ServerPlayer player = player(w[1]);
                Entity target = entity(w[2]);
                InteractionHand hand = w.length > 3 && w[3].equals("offhand") ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
                if (modClient != null && modClient.getServerPlayer() == player) {
                    return w[1] + " used " + w[2] + ": " + modClient.interact(target, hand);
                }
                player.connection.handleInteract(new ServerboundInteractPacket(target.getId(), hand, target.position(), player.isShiftKeyDown()));
                return w[1] + " used " + w[2];
            }
            case "useblock" -> {
                need(w, 5);
                ServerPlayer player = player(w[1]);
                BlockPos pos = blockPos(w, 2);
                BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), pos);
                InteractionResult result = InteractionResult.PASS;
                for (InteractionHand hand : InteractionHand.values()) {
                    result = player.gameMode.useItemOn(player, level, player.getItemInHand(hand), hand, hit);
                    if (result != InteractionResult.PASS) {
                        break;
                    }
                }
                return w[1] + " used block " + pos + ": " + result;
            }
            case "tp" -> {
                need(w, 5);
                entity(w[1]).setPos(num(w[2]), num(w[3]), num(w[4]));
                return "moved " + w[1];
            }
            case "tick" -> {
                int count = w.length > 1 ? Integer.parseInt(w[1]) : 1;
                for (int i = 0; i < count; i++) {
                    level.tick(() -> true);
                }
                return "ticked " + count + " (game time " + level.getGameTime() + ")";
            }
            case "kill" -> {
                need(w, 2);
                return kill(entity(w[1]));
            }
            case "frame" -> {
                if (modClient == null) {
                    throw new IllegalArgumentException("no mod client");
                }
                return modClient.frame();
            }
            case "show" -> {
                return show(w.length > 1 ? entity(w[1]) : null);
            }
            case "save" -> {
                save();
                return "saved";
            }
            case "reload" -> {
                for (GameHooks hooks : GameHooks.ALL) {
                    hooks.reload(server);
                }
                return "reloaded";
            }
            case "stop" -> {
                for (GameHooks hooks : GameHooks.ALL) {
                    hooks.serverStopped(server);
                }
                stopped = true;
                return "stopped";
            }
            default -> throw new IllegalArgumentException("unknown command " + w[0]);
        }
    }

    private static boolean leash(Mob mob, Entity holder) {
        if (mob.isAlive() && !mob.isLeashed()) {
            mob.setLeashedTo(holder, true);
        }
        return true;
    }

    private String kill(Entity entity) {
        if (!(entity instanceof ServerPlayer player)) {
            // Other entities are removed without dying, so nothing drops, unlike vanilla /kill,
            // which kills them.
            entity.discard();
            return "killed " + entity.getName().getString();
        }
        // a player respawns at the world spawn with empty hands
        ServerPlayer respawned = new ServerPlayer(level(), player.getName().getString());
        // The dead player is swapped at once for a new one with the same UUID and connection, with
        // no death screen and no dropped items, unlike vanilla, which waits for the client to
        // respawn and drops the inventory unless keepInventory is set.
        respawned.setUUID(player.getUUID());
        respawned.connection = player.connection;
        respawned.connection.player = respawned;
        respawned.getAbilities().instabuild = player.getAbilities().instabuild;
        respawned.setPos(0.0, Entity.GROUND_Y, 0.0);
        player.discard();
        level().addFreshEntity(respawned);
        for (GameHooks hooks : GameHooks.ALL) {
            hooks.playerRespawned(player, respawned);
        }
        if (modClient != null && modClient.getServerPlayer() == player) {
            modClient.setServerPlayer(respawned);
        }
        return player.getName().getString() + " died and respawned";
    }

    private String show(Entity only) {
        List<String> lines = new ArrayList<>();
        int droppedLeads = 0;
        for (Entity entity : level().getAllEntities()) {
            if (entity instanceof ItemEntity item && item.getItem().is(Items.LEAD)) {
                droppedLeads += item.getItem().getCount();
            }
            if (only == null || only == entity) {
                lines.add(describe(entity));
            }
        }
        lines.add("dropped leads: " + droppedLeads);
        return String.join("\n", lines);
    }

    private String describe(Entity entity) {
        StringBuilder line = new StringBuilder(entity.getName().getString())
                .append(" type=").append(entity.getType())
                .append(" pos=").append(entity.position())
                .append(" vel=").append(entity.getDeltaMovement());
        if (entity instanceof Mob mob && mob.getLeashHolder() != null) {
            line.append(" leashedTo=").append(nameOf(mob.getLeashHolder()));
        }
        for (GameHooks hooks : GameHooks.ALL) {
            String data = hooks.describeEntity(entity);
            if (data != null) {
                line.append(" custom=").append(withNames(data));
            }
        }
        if (entity instanceof Player player) {
            line.append(" main=").append(player.getItemInHand(InteractionHand.MAIN_HAND))
                    .append(" off=").append(player.getItemInHand(InteractionHand.OFF_HAND))
                    .append(player.getAbilities().instabuild ? " creative" : " survival");
        }
        if (entity instanceof ServerPlayer player) {
            line.append(" particles=").append(player.getReceivedParticles().size());
        }
        if (entity instanceof ItemEntity item) {
            line.append(" item=").append(item.getItem());
        }
        return line.toString();
    }

    private static String nameOf(Entity entity) {
        if (entity instanceof net.minecraft.world.entity.decoration.LeashFenceKnotEntity knot) {
            return "knot@" + knot.getPos();
        }
        return entity.getName().getString();
    }

    // UUIDs in loader data are shown as the names of their entities
    private String withNames(String data) {
        for (Entity entity : level().getAllEntities()) {
            data = data.replace(entity.getUUID().toString(), nameOf(entity));
        }
        return data;
    }

    // ---- keeping data ----

    private void save() throws IOException {
        // The whole world goes into one NBT file, unlike vanilla's level.dat, region and
        // playerdata files.
        CompoundTag root = new CompoundTag();
        root.putInt("gameTime", (int) level().getGameTime());
        CompoundTag blocks = new CompoundTag();
        level().getBlocks().keySet().forEach((pos) -> blocks.putString(pos.getX() + "," + pos.getY() + "," + pos.getZ(), "fence"));
        root.put("blocks", blocks);
        CompoundTag entities = new CompoundTag();
        CompoundTag players = new CompoundTag();
        savedPlayers.forEach(players::put);
        for (Entity entity : level().getAllEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.put(player.getName().getString(), writeEntity(player));
            } else {
                entities.put(String.valueOf(entities.keySet().size()), writeEntity(entity));
            }
        }
        root.put("entities", entities);
        root.put("players", players);
        NbtIo.write(root, server.getWorldPath(LevelResource.ROOT).resolve(SAVE_FILE));
    }

    private void load() throws IOException {
        Path file = server.getWorldPath(LevelResource.ROOT).resolve(SAVE_FILE);
        if (!Files.exists(file)) {
            return;
        }
        CompoundTag root = NbtIo.read(file);
        ServerLevel level = level();
        level.setGameTime(root.getInt("gameTime").orElse(0));
        CompoundTag blocks = root.getCompound("blocks").orElse(new CompoundTag());
        for (String key : blocks.keySet()) {
            String[] xyz = key.split(",");
            level.setBlock(new BlockPos(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2])), Blocks.OAK_FENCE);
        }
        CompoundTag entities = root.getCompound("entities").orElse(new CompoundTag());
        Map<Mob, String> leashHolders = new LinkedHashMap<>();
        for (String key : entities.keySet()) {
            CompoundTag tag = entities.getCompound(key).orElseThrow();
            EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.tryParse(tag.getString("type").orElse("")));
            if (type == null) {
                continue;
            }
            Entity entity = type.create(level);
            readEntity(entity, tag);
            level.addFreshEntity(entity);
            tag.getString("leashHolder").ifPresent((holder) -> leashHolders.put((Mob) entity, holder));
        }
        CompoundTag players = root.getCompound("players").orElse(new CompoundTag());
        for (String name : players.keySet()) {
            savedPlayers.put(name, players.getCompound(name).orElseThrow());
        }
        leashHolders.forEach((mob, holder) -> {
            Entity holderEntity = level.getEntity(UUID.fromString(holder));
            if (holderEntity == null) {
                pendingLeashHolders.put(mob, UUID.fromString(holder));
            } else {
                mob.setLeashedTo(holderEntity, true);
            }
        });
    }

    private CompoundTag writeEntity(Entity entity) {
        CompoundTag tag = new CompoundTag();
        tag.putString("type", entity.getType().toString());
        tag.putString("name", entity.getName().getString());
        tag.putString("uuid", entity.getUUID().toString());
        tag.putDouble("x", entity.getX());
        tag.putDouble("y", entity.getY());
        tag.putDouble("z", entity.getZ());
        if (entity instanceof Mob mob && mob.getLeashHolder() != null) {
            tag.putString("leashHolder", mob.getLeashHolder().getUUID().toString());
        } else if (entity instanceof Mob mob && pendingLeashHolders.containsKey(mob)) {
            tag.putString("leashHolder", pendingLeashHolders.get(mob).toString());
        }
        if (entity instanceof LivingEntity living) {
            tag.putString("mainHand", writeStack(living.getItemInHand(InteractionHand.MAIN_HAND)));
            tag.putString("offHand", writeStack(living.getItemInHand(InteractionHand.OFF_HAND)));
        }
        if (entity instanceof Player player) {
            tag.putBoolean("instabuild", player.getAbilities().instabuild);
        }
        if (entity instanceof ItemEntity item) {
            tag.putString("item", writeStack(item.getItem()));
        }
        for (GameHooks hooks : GameHooks.ALL) {
            hooks.saveEntity(entity, tag);
        }
        return tag;
    }

    private void readEntity(Entity entity, CompoundTag tag) {
        entity.setName(tag.getString("name").orElse(entity.getName().getString()));
        tag.getString("uuid").ifPresent((uuid) -> entity.setUUID(UUID.fromString(uuid)));
        entity.setPos(tag.getDouble("x").orElse(0.0), tag.getDouble("y").orElse(Entity.GROUND_Y), tag.getDouble("z").orElse(0.0));
        if (entity instanceof LivingEntity living) {
            living.setItemInHand(InteractionHand.MAIN_HAND, readStack(tag.getString("mainHand").orElse("")));
            living.setItemInHand(InteractionHand.OFF_HAND, readStack(tag.getString("offHand").orElse("")));
        }
        if (entity instanceof Player player) {
            player.getAbilities().instabuild = tag.getBoolean("instabuild").orElse(false);
        }
        if (entity instanceof ItemEntity item) {
            item.setItem(readStack(tag.getString("item").orElse("")));
        }
        for (GameHooks hooks : GameHooks.ALL) {
            hooks.loadEntity(entity, tag);
        }
    }

    private static String writeStack(ItemStack stack) {
        return stack.isEmpty() ? "" : stack.getCount() + " " + stack.getItem().getId();
    }

    private static ItemStack readStack(String saved) {
        if (saved.isEmpty()) {
            return ItemStack.EMPTY;
        }
        String[] parts = saved.split(" ");
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.tryParse(parts[1])), Integer.parseInt(parts[0]));
    }

    // ---- words ----

    public Entity entity(String name) {
        for (Entity entity : level().getAllEntities()) {
            if (entity.getName().getString().equals(name)) {
                return entity;
            }
            if (entity instanceof EnderDragon dragon) {
                for (EnderDragonPart part : dragon.getSubEntities()) {
                    if (part.getName().getString().equals(name)) {
                        return part;
                    }
                }
            }
        }
        throw new IllegalArgumentException("no entity named " + name);
    }

    public ServerPlayer player(String name) {
        if (entity(name) instanceof ServerPlayer player) {
            return player;
        }
        throw new IllegalArgumentException(name + " is not a player");
    }

    private void requireFreeName(String name) {
        for (Entity entity : level().getAllEntities()) {
            if (entity.getName().getString().equals(name)) {
                throw new IllegalArgumentException("the name " + name + " is taken");
            }
        }
    }

    private static net.minecraft.world.level.block.Block requireAir(String block) {
        if (!block.equals("air")) {
            throw new IllegalArgumentException("unknown block " + block + " (fence or air)");
        }
        return Blocks.AIR;
    }

    private static void need(String[] words, int count) {
        if (words.length < count) {
            throw new IllegalArgumentException("too few words for " + words[0]);
        }
    }

    private static BlockPos blockPos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }

    private static double num(String word) {
        return Double.parseDouble(word.toLowerCase(Locale.ROOT));
    }
}
