/*
 * Keeps each value in a plain field with no physics, collision or level callbacks, so setters only
 * store what they are given, unlike Minecraft's entity, which also moves its bounding box and
 * syncs state to clients.
 */
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Stand-in for Minecraft's Entity: id, UUID, type, level, position, rotation, motion, flags, removal. */
public class Entity {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final int FLAG_SHIFT_KEY_DOWN = 1;
    private static final int FLAG_SPRINTING = 3;
    private static final int FLAG_SWIMMING = 4;
    private static final int FLAG_INVISIBLE = 5;
    protected static final int FLAG_FALL_FLYING = 7;

    private final EntityType<?> type;
    /**
     * Nothing in this class writes to it: flags, pose, air, silence, gravity and custom name live
     * in plain fields here, while Minecraft keeps them in this synched data.
     */
    private final SynchedEntityData entityData = new SynchedEntityData();
    @Nullable
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private boolean onGround;
    private int sharedFlags;
    private Pose pose = Pose.STANDING;
    private int airSupply = 300;
    private boolean silent;
    private boolean noGravity;
    private boolean invulnerable;
    @Nullable
    private Component customName;
    @Nullable
    private RemovalReason removalReason;

    /** xo, yo, zo: the position at the previous tick. */
    public double f_19854_;
    public double f_19855_;
    public double f_19856_;
    /** walkDistO, walkDist */
    public float f_19867_;
    public float f_19787_;
    /** fallDistance */
    public float f_19789_;
    /** noPhysics */
    public boolean f_19794_;

    public Entity(EntityType<?> type, @Nullable Level level) {
        this.type = type;
        this.level = level;
    }

    public int m_19879_() {
        return id;
    }

    public void m_20234_(int id) {
        this.id = id;
    }

    public UUID m_20148_() {
        return uuid;
    }

    public void m_20084_(UUID uuid) {
        this.uuid = uuid;
    }

    public EntityType<?> m_6095_() {
        return type;
    }

    public SynchedEntityData m_20088_() {
        return entityData;
    }

    /** level() */
    public Level m_9236_() {
        return level;
    }

    public void setLevel(@Nullable Level level) {
        this.level = level;
    }

    /** getServer: the server running this entity's level, if any. */
    @Nullable
    public MinecraftServer m_20194_() {
        return level == null ? null : level.m_7654_();
    }

    public double m_20185_() {
        return x;
    }

    public double m_20186_() {
        return y;
    }

    public double m_20189_() {
        return z;
    }

    public BlockPos m_20183_() {
        return BlockPos.containing(x, y, z);
    }

    public ChunkPos m_146902_() {
        return new ChunkPos(m_20183_());
    }

    /** setPos */
    public void m_6034_(double x, double y, double z) {
        // Only stores the coordinates; Minecraft's setPos also moves the bounding box and the
        // cached block and chunk positions.
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** moveTo: position and rotation at once. */
    public void m_7678_(double x, double y, double z, float yRot, float xRot) {
        m_6034_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
    }

    /** setOldPosAndRot: the previous-tick values become the current ones (no interpolation). */
    public void m_146867_() {
        // Copies no rotation; Minecraft also sets yRotO and xRotO here, and copies walkDist in its
        // tick instead.
        f_19854_ = x;
        f_19855_ = y;
        f_19856_ = z;
        f_19867_ = f_19787_;
    }

    /** tick: there is no physics; a tick only moves the current values into the previous-tick ones. */
    public void m_8119_() {
        m_146867_();
    }

    public float m_146908_() {
        return yRot;
    }

    public float m_146909_() {
        return xRot;
    }

    public void m_146922_(float yRot) {
        this.yRot = yRot;
    }

    public void m_146926_(float xRot) {
        this.xRot = xRot;
    }

    /** getYHeadRot: entities without a head face their body rotation. */
    public float m_6080_() {
        return yRot;
    }

    /** setYHeadRot: entities without a head have nothing to turn. */
    public void m_5616_(float yHeadRot) {
    }

    public Vec3 m_20184_() {
        return deltaMovement;
    }

    public Vec3 getDeltaMovement() {
        return m_20184_();
    }

    public void m_20256_(Vec3 motion) {
        this.deltaMovement = motion;
    }

    public void m_20334_(double dx, double dy, double dz) {
        m_20256_(new Vec3(dx, dy, dz));
    }

    /** distanceToSqr */
    public double m_20275_(double x, double y, double z) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public void m_6853_(boolean onGround) {
        this.onGround = onGround;
    }

    protected boolean m_20291_(int flag) {
        return (sharedFlags & 1 << flag) != 0;
    }

    /** setSharedFlag: 1 sneaking, 3 sprinting, 4 swimming, 5 invisible, 7 fall flying. */
    protected void m_20115_(int flag, boolean value) {
        sharedFlags = value ? sharedFlags | 1 << flag : sharedFlags & ~(1 << flag);
    }

    public boolean m_6144_() {
        return m_20291_(FLAG_SHIFT_KEY_DOWN);
    }

    public void m_20260_(boolean value) {
        m_20115_(FLAG_SHIFT_KEY_DOWN, value);
    }

    public boolean m_20142_() {
        return m_20291_(FLAG_SPRINTING);
    }

    public void m_6858_(boolean value) {
        m_20115_(FLAG_SPRINTING, value);
    }

    public boolean m_6069_() {
        return m_20291_(FLAG_SWIMMING);
    }

    public void m_20282_(boolean value) {
        m_20115_(FLAG_SWIMMING, value);
    }

    public boolean m_20145_() {
        return m_20291_(FLAG_INVISIBLE);
    }

    public void m_6842_(boolean value) {
        m_20115_(FLAG_INVISIBLE, value);
    }

    public Pose m_20089_() {
        return pose;
    }

    public void m_20124_(Pose pose) {
        this.pose = pose;
    }

    /** isCrouching */
    public boolean m_6047_() {
        return pose == Pose.CROUCHING;
    }

    public int m_20146_() {
        return airSupply;
    }

    public void m_20301_(int air) {
        this.airSupply = air;
    }

    public void m_20225_(boolean silent) {
        this.silent = silent;
    }

    public void m_20242_(boolean noGravity) {
        this.noGravity = noGravity;
    }

    public void m_20331_(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    public void m_6593_(@Nullable Component name) {
        this.customName = name;
    }

    /** getDisplayName: the custom name, else the type's id path (e.g. "zombie"). */
    public Component m_5446_() {
        if (customName != null) return customName;
        var key = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        return Component.m_237113_(key == null ? "entity" : key.m_135815_());
    }

    /** getScoreboardName: the UUID text (players use their name). */
    public String m_6302_() {
        return uuid.toString();
    }

    /** sendSystemMessage: plain entities have nobody to tell; players override. */
    public void m_213846_(Component message) {
    }

    public boolean m_213877_() {
        return removalReason != null;
    }

    /** Marks the entity removed; its level stops listing it. */
    public void remove(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    /** discard */
    public void m_146870_() {
        remove(RemovalReason.DISCARDED);
    }

    @Override
    public String toString() {
        // Minecraft's version quotes the name, adds the level and rounds coordinates to two
        // decimals.
        return getClass().getSimpleName() + "[" + m_5446_().getString() + ", id=" + id + ", x=" + x + ", y=" + y
                + ", z=" + z + "]";
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
