/*
 * Runs a village scene on top of Arena. initialize adds the house, the ground and scenery layers
 * and the various fields, and registers listeners on two Clock flags. doAfterAttach then hooks
 * landscape context and weather changes, creates every animated actor into the container and the
 * targets list, and launches them. doDetach and doDispose undo these steps in reverse. The shared
 * targets list is what reset and dispose walk, and the Clock flags can trigger those steps again
 * at runtime through the engine's thread controller. Action strings reach the scene through
 * dispatchAction, and an optional tooltip shows the world coordinates under the pointer.
 */
package app.level

import rs.lib.mp.spine.SpineAnimationState
import spot.Spot

import actor.TraceableActor
import app.bench.BenchController
import app.village.gift.GiftManager
import bird.BirdFactory
import bug.BugFactory
import bunny.BunnyFactory
import dragonfly.DragonflyFactory
import insect.InsectFactory
import level.LevelModel
import mouse.MouseFactory
import playground.TestActorHolder
import stork.StorkFactory
import app.chicken.ChickenFlock
import app.cloud.CloudField
import app.dog.scene.DogActor
import app.dragon.DragonActor
import app.farm.FarmField
import app.fence.FenceField
import app.flower.FlowerField
import app.grandma.GrandmaActor
import app.hay.HayField
import app.holiday.MorozActor
import app.holiday.SantaActor
import app.holiday.SkyField
import app.horse.HorseActor
import app.house.HouseActor
import app.launcher.Launcher
import app.pig.PigActor
import app.road.RoadField
import app.timeline.Timeline
import app.tractor.TractorActor
import app.traffic.TrafficField
import app.ufo.UfoActor
import app.village.cow.Cow
import app.village.cow.CowMoveController
import app.water.WaterField
import app.witch.WitchActor
import app.witch.YagaActor
import arena.script.Arena
import arena.script.ArenaActor
import arena.script.EventBus
import cat.script.Cat
import clip.GarlandClip
import time.ClockUtils
import f5.Clock
import common.Counts
import geom.Rectangle as Rect
import geom.Vector2
import grandpa.Grandpa
import parts.TreeLayer
import navigation.Navigation
import resource.ResourceRef
import rs.core.MpLogger
import rs.core.event.Event
import rs.core.p
import rs.core.task.BackgroundTask as Task
import rs.core.task.CompositeTask as TaskGroup
import rs.lib.mp.gl.actor.ActorContainer
import rs.lib.mp.gl.actor.SpineLoader
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.RsMotionEvent
import rs.lib.mp.pixi.TraceShape
import rs.lib.mp.spine.RsSpineManager
import rs.lib.mp.ui.InfoLabel
import util.NameUtil
import village.butterfly.ButterflySpawner
import village.butterfly.ButterflyTask
import village.butterfly.TreeField
import yo.lib.mp.gl.landscape.context.LandscapeContextDelta
import yo.lib.mp.model.landscape.LandscapeInfoDelta

class VillageArena : Arena() {
    /**
     * This must stay declared before contextHolder, because contextHolder's initializer reads
     * resourceSource, which is a getter over sceneHolder.navigation.
     */
    private val sceneHolder = SceneHolder(this)
    override val contextHolder = Launcher(resourceSource)
    val stateListener = StateListener(this)
    lateinit var grandpa: Grandpa
    lateinit var grandma: GrandmaActor
    lateinit var dog: DogActor
    lateinit var cat: Cat
    lateinit var horse: HorseActor
    lateinit var cow: Cow
    lateinit var pig: PigActor

    /** The gifts lying in the village, each for one actor. */
    val gifts = GiftManager()

    /** Whether a tap on a human is reported to the landscape. */
    var isTapEnabled = true
    val groundCover = GroundCoverLayer()
    val timeline = Timeline()
    lateinit var house: HouseActor
    private val dustField = DustField()
    val skyController = SkyController()
    val fenceField = FenceField()
    lateinit var tractor: TractorActor
    lateinit var ufo: UfoActor
    lateinit var yaga: YagaActor
    lateinit var witch: WitchActor
    lateinit var dragon: DragonActor
    lateinit var santa: SantaActor
    lateinit var moroz: MorozActor
    /**
     * Every actor built in createActors is added here, and resetActors and disposeActors walk this
     * list. chickenFlock and coopField are kept out of it and are handled by those methods
     * directly.
     */
    private val targets = ArrayList<ArenaActor>()
    lateinit var cat2: Cat
    val touchController = MilkBowlController(this)
    private val yard = VillageYard(this)
    private val scriptRunner = WeatherScriptRunner(this)
    val waterField = WaterField()
    val treeField = TreeField()
    private val butterflySpawner = ButterflySpawner()
    val trafficField = TrafficField()
    val hayField = HayField()
    val cloudField = CloudField()
    private val farmField = FarmField()
    val flowerField = FlowerField()
    val roadField = RoadField()
    val skyField = SkyField()
    val coopField = CowMoveController()
    lateinit var chickenFlock: ChickenFlock
    lateinit var benchController: BenchController
    /**
     * This is the coordinates tooltip that onContainerMotion fills in. It is only initialised and
     * wired up when Clock.showCoordinatesTooltip is on.
     */
    private val infoLabel = InfoLabel("info")
    val levelModel = LevelModel

    /** The clips' definitions the scenes align by: grandma's skeleton's. */
    val animationState: SpineAnimationState
        get() = grandma.spineObject.state

    /** The landscape's spots as the scenes read them. */
    val landscapeController: VillageArena
        get() = this

    fun getSpot(kind: Spot.SpotKind): Spot = Spot()
    val testActorHolder = TestActorHolder(this)
    val birdFactory = BirdFactory(this)
    val bugFactory = BugFactory(this)
    val butterflyFactory = InsectFactory(this)
    val bunnyFactory = BunnyFactory(this)
    val dragonflyFactory = DragonflyFactory(this)
    val mouseFactory = MouseFactory(this)
    val storkFactory = StorkFactory(this)
    val settings = ActivityDispatcher(this)
    val infoPanel = InfoPanel(this)

    override val resourceSource: Navigation
        get() {
            return this.sceneHolder.navigation
        }

    /**
     * This is a hard cast, so it throws ClassCastException if the arena is attached to any other
     * kind of landscape.
     */
    val villageLandscape: VillageLandscape
        get() {
            return this.landscape as VillageLandscape
        }

    /**
     * The order matters here. The landscape context is attached before actors exist,
     * benchController is built before createActors, and launchActors needs the lateinit actors
     * that createActors just assigned. Only then is the tooltip wiring applied.
     */
    override fun doAfterAttach() {
        p("[" + this.renderer.name + "] === VillageArena.doAfterAttach()")
        SpineLoader.load(this.container)
        this.contextHolder.attach(villageLandscape)
        this.sceneHolder.update()
        this.landscape.context.onChange.add(::onLandscapeContextChange)
        this.landscape.view.model.weather.onChange.add(::onWeatherChange)
        this.benchController = BenchController(this.view)
        this.createActors()
        this.launchActors()
        this.updateInteractive()
        if (MpLogger.rd) {
            this.debugSetup()
        }
        p("[" + this.renderer.name + "] === ~VillageArena.doAfterAttach()")
    }

    /**
     * Nothing happens when disappearTime is unset. Otherwise, if the time away exceeds
     * inactivityTimeout, every actor is reset and relaunched. For example, with the non-debug
     * timeout of 300000, a gap of 400000 in Counts.now() units triggers a restart, while a gap of
     * 200000 leaves the actors where they were.
     */
    override fun doAppear() {
        p("VillageArena.doAppear()")
        if (!ClockUtils.isUnset(this.landscape.disappearTime)) {
            if (Counts.now() - this.landscape.disappearTime > inactivityTimeout) {
                if (this.groundCover.isRunning()) {
                    this.groundCover.cancel()
                }
                this.resetActors()
                this.launchActors()
            }
        }
    }

    /**
     * This reads the lateinit actors, so it can only be called after createActors has run.
     * Otherwise it throws UninitializedPropertyAccessException. addOrNot lets any actor skip
     * contributing a task.
     */
    fun createLoadTask(): Task {
        val group = TaskGroup()
        group.addOrNot(this.waterField.createLoadTask())
        group.addOrNot(this.grandpa.createLoadTask())
        group.addOrNot(this.grandma.createLoadTask())
        group.addOrNot(this.chickenFlock.createLoadTask())
        group.addOrNot(this.cat.createLoadTask())
        group.addOrNot(this.cat2.createLoadTask())
        group.addOrNot(this.dog.createLoadTask())
        group.addOrNot(this.cow.createLoadTask())
        group.addOrNot(this.horse.createLoadTask())
        group.addOrNot(this.ufo.createLoadTask())
        group.addOrNot(this.yaga.createLoadTask())
        group.addOrNot(this.witch.createLoadTask())
        group.addOrNot(this.tractor.createLoadTask())
        // The butterfly is only needed to preload its resources
        val butterfly = ButterflyTask(this, ButterflyTask.Kind.BUTTERFLY)
        // The throwaway butterfly is disposed in the load task's callback, so it only exists while
        // its resources are loading.
        group.addOrNot(butterfly.createLoadTask { butterfly.dispose() })
        return group
    }

    /**
     * This maps the pointer point twice. It goes into parent-local space to place the label, and
     * through container-local space and projector.unproject to get world coordinates for the text,
     * which is rounded to whole numbers such as "412, 380". The event is marked consumed on every
     * motion, including the ones that don't update the label.
     */
    fun onContainerMotion(e: RsMotionEvent) {
        if (e.isDown() || e.isMove() && e.isPressed()) {
            val parentPoint = Vector2()
            val parent = this.landscape.requireParent()
            parent.globalToLocal(Vector2(e.x, e.y), parentPoint)
            val localPoint = Vector2()
            this.container.globalToLocal(Vector2(e.x, e.y), localPoint)
            val worldPoint = this.view.projector.unproject(localPoint)
            this.infoLabel.setText(Counts.format(worldPoint.values[0], "%.0f") + ", " + Counts.format(worldPoint.values[1], "%.0f"))
            if (this.infoLabel.parent == null) {
                parent.addChild(this.infoLabel)
            }

            // validate runs before getWidth and getHeight are read, so the label is centred
            // horizontally over the point, and its bottom edge sits on it, using the size of the
            // new text.
            this.infoLabel.validate()
            this.infoLabel.setX(parentPoint.values[0] - this.infoLabel.getWidth() / 2.0f)
            this.infoLabel.setY(parentPoint.values[1] - this.infoLabel.getHeight())
            this.infoLabel.show()
        }

        e.consumed = true
    }

    override fun createContainer(): DisplayObject {
        val root = ActorContainer()
        root.setName("arena")
        return root
    }

    /**
     * Nothing starts while Clock.ignoreActors is set or in test or demo mode. That is why
     * onIgnoreActorsChange can rely on calling this again once the flag clears.
     */
    private fun launchActors() {
        p("VillageArena.launchActors()")
        if (!Clock.ignoreActors.value && !Clock.isTestMode && !Clock.isDemoMode) {
            this.chickenFlock.launch()
            this.grandpa.launch()
            this.grandma.launch()
            this.dog.launch()
            this.dog.scheduleBoneScript()
            this.cat.launch()
            this.cat.startIdleScript()
            this.cow.launch()
            this.horse.launch()
            this.pig.runArenaScript()
            this.tractor.launch()
            this.ufo.launch()
            this.yaga.launch()
            this.witch.launch()
            this.moroz.launch()
            this.santa.launch()
            this.dragon.launch()
        }
    }

    /**
     * Only deltas that flag all or light cause the chicken flock to update. Any other context
     * change is ignored.
     */
    private fun onLandscapeContextChange(e: Event) {
        val delta = e.data as LandscapeContextDelta
        if (delta.all || delta.lightChanged) {
            this.chickenFlock.update()
        }
    }

    /**
     * While it rains, the "rain" event is posted only if none is already pending, so repeated
     * weather changes don't stack duplicates. Any non-rain weather cancels the pending event.
     */
    private fun onWeatherChange() {
        if (this.view.model.weather.current.precipitation.isRain()) {
            if (!this.eventBus.has("rain")) {
                this.eventBus.post(EventBus.Event("rain", null), 8000)
            }
        } else {
            this.eventBus.cancel("rain")
        }
    }

    private fun createActors() {
        this.chickenFlock = ChickenFlock(this)
        this.grandpa = Grandpa(this)
        this.container.addChild(this.grandpa)
        this.targets.add(this.grandpa)
        this.grandma = GrandmaActor(this)
        this.container.addChild(this.grandma)
        this.targets.add(this.grandma)
        this.dog = DogActor(this)
        this.container.addChild(this.dog)
        this.targets.add(this.dog)
        this.cat = Cat(this)
        this.container.addChild(this.cat)
        this.targets.add(this.cat)
        this.horse = HorseActor(this)
        this.container.addChild(this.horse)
        this.targets.add(this.horse)
        this.cow = Cow(this)
        this.container.addChild(this.cow)
        this.targets.add(this.cow)
        this.pig = PigActor(this)
        // Out of sight until its routine or a scene brings it in.
        this.pig.isVisible = false
        this.container.addChild(this.pig)
        this.targets.add(this.pig)
        this.tractor = TractorActor(this)
        this.container.addChild(this.tractor)
        this.targets.add(this.tractor)
        this.ufo = UfoActor(this)
        this.container.addChild(this.ufo)
        this.targets.add(this.ufo)
        this.yaga = YagaActor(this)
        this.container.addChild(this.yaga)
        this.targets.add(this.yaga)
        this.witch = WitchActor(this)
        this.container.addChild(this.witch)
        this.targets.add(this.witch)
        this.dragon = DragonActor(this)
        this.container.addChild(this.dragon)
        this.targets.add(this.dragon)
        this.santa = SantaActor(this)
        this.container.addChild(this.santa)
        this.targets.add(this.santa)
        this.moroz = MorozActor(this)
        this.container.addChild(this.moroz)
        this.targets.add(this.moroz)
        // The second cat is set as non-primary and named "cat2" so it can be told apart from cat.
        // It is tracked in targets like every other actor, out of sight until a scene plays it.
        val secondCat = Cat(this)
        secondCat.setName("cat2")
        secondCat.active = false
        secondCat.isVisible = false
        this.container.addChild(secondCat)
        this.targets.add(secondCat)
        this.cat2 = secondCat
    }

    /**
     * doDetach runs container.disposeChildren before this, so the isDisposed check keeps any actor
     * that step already disposed from being disposed twice.
     */
    private fun disposeActors() {
        p("VillageArena.disposeActors()")
        this.chickenFlock.dispose()
        this.coopField.stopScript()
        for (actor in this.targets) {
            if (!actor.isDisposed()) {
                actor.dispose()
            }
        }
        this.targets.clear()
    }

    /**
     * This returns early when the listener's presence already matches the flag, which makes
     * repeated calls harmless. The listener is checked through bound function references, which
     * compare equal for the same receiver and function, so has and remove find the instance added
     * earlier.
     */
    private fun updateInteractive() {
        val showTooltip = Clock.showCoordinatesTooltip.value
        if (showTooltip == this.container.onMotion.has(::onContainerMotion)) {
            return
        }

        if (!showTooltip) {
            this.container.setInteractive(false)
            this.container.onMotion.remove(::onContainerMotion)
        } else {
            this.infoLabel.setInteractive(false)
            this.infoLabel.setHideTimeout(5000L)
            if (!this.infoLabel.isInitialized()) {
                this.infoLabel.init()
            }

            // The hit rect covers the whole landscape view, so motion anywhere in the view reaches
            // onContainerMotion.
            this.container.setHitRect(Rect(0.0f, 0.0f, this.landscape.viewWidth, this.landscape.viewHeight))
            this.container.setInteractive(true)
            this.container.onMotion.add(::onContainerMotion)
        }
    }

    /**
     * This undoes doAfterAttach: pointer listener, actors and the two landscape listeners. Both
     * cancelAll and clear are called, so the event bus is left with nothing queued for the next
     * attach.
     */
    override fun doDetach() {
        p("[" + this.renderer.name + "] === VillageArena.doDetach()")
        this.infoLabel.removeFromParent()
        if (this.container.onMotion.has(::onContainerMotion)) {
            this.container.onMotion.remove(::onContainerMotion)
        }

        this.touchController.removeBowl()
        this.container.disposeChildren()
        this.disposeActors()
        this.landscape.context.onChange.remove(::onLandscapeContextChange)
        this.landscape.view.model.weather.onChange.remove(::onWeatherChange)
        this.eventBus.cancelAll()
        this.eventBus.clear()
        p("[" + this.renderer.name + "] === ~VillageArena.doDetach()")
    }

    override fun doDisappear() {
        p("VillageArena.doDisappear()")
    }

    /**
     * Disposing twice throws IllegalStateException. The Clock listeners are removed before
     * super.doDispose, and spineManager, created in initialize, is disposed after it.
     */
    override fun doDispose() {
        p("[" + this.renderer.name + "] === VillageArena.doDispose()")
        if (this.isDisposed) {
            throw IllegalStateException("VillageArena is already disposed")
        } else {
            this.soundManager.dispose()
            Clock.ignoreActors.remove(::onIgnoreActorsChange)
            Clock.showCoordinatesTooltip.remove(::onShowCoordinatesTooltipChange)
            super.doDispose()
            this.spineManager.dispose()
            p("[" + this.renderer.name + "] === ~VillageArena.doDispose()")
        }
    }

    /** The cat's milk bowl by the house (the touch controller). */
    fun milkBowl(): MilkBowlController = touchController

    fun loadResource(path: String): ResourceRef {
        return this.soundManager.get(path)
    }

    /**
     * This prefixes the path with the village folder, so "moo" is looked up as "village/moo"
     * through the sound manager.
     */
    fun loadVillageResource(path: String): ResourceRef {
        return this.soundManager.get("village/" + path)
    }

    fun yard(): VillageYard = yard

    fun tree(): AppleTree = villageLandscape.appleTree()

    fun scriptRunner(): WeatherScriptRunner = scriptRunner

    /** The UFO may take [actor] while it is shown (spawned or not) and in no activity. */
    fun isAbductable(actor: ArenaActor): Boolean = actor.isVisible && !actor.hasActivity()

    override fun onLandscapeInfoChange(delta: LandscapeInfoDelta) {
        this.sceneHolder.update()
    }

    /**
     * Everything added here is static scenery and lasts for the arena's whole life. The animated
     * actors are created later, on attach. ArenaButtonView is added only when the host has buttons
     * enabled.
     */
    override fun initialize() {
        this.name = "arena"
        this.soundManager.setPlay(this.isPlay())
        this.spineManager = RsSpineManager(this.renderer)
        Clock.ignoreActors.add(::onIgnoreActorsChange)
        Clock.showCoordinatesTooltip.add(::onShowCoordinatesTooltipChange)
        this.setEnabled(true)
        this.add(this.timeline)
        this.add(HillsLevel())
        val houseActor = HouseActor(1220.0f)
        houseActor.setWorldX(362.75f)
        houseActor.setWorldY(595.85f)
        this.add(houseActor)
        this.house = houseActor
        this.add(this.groundCover)
        this.add(TreeLayer("house_ground_cover", 1220.0f))
        val garland = GarlandClip("garland_mc")
        garland.setDistance(1220.0f)
        garland.setAutoPlay(true)
        this.add(garland)
        this.add(this.dustField)
        this.add(this.skyController)
        this.add(this.fenceField)
        this.add(this.waterField)
        this.add(this.treeField)
        this.add(this.butterflySpawner)
        this.add(this.trafficField)
        this.add(this.hayField)
        this.add(this.cloudField)
        this.add(this.farmField)
        this.add(this.flowerField)
        this.add(this.roadField)
        this.add(this.skyField)
        this.add(this.coopField)

        if (this.host.buttons.isEnabled()) {
            this.add(ArenaButtonView())
        }
    }

    /**
     * Sound follows pause state: paused stops playback and unpaused resumes it.
     */
    override fun doPauseChange(paused: Boolean) {
        this.soundManager.setPlay(!paused)
    }

    // An action is either "id" or "group/id"
    override fun dispatchAction(name: String?): Boolean {
        // Actions are refused before attach, and null names always return false.
        if (!isAttached) {
            return false
        }

        return if (name == null) {
            false
        } else {
            var group: String? = null
            var id = name
            // "group/id" splits into a group and an id, and a plain "id" leaves group null. A name
            // with two or more slashes, such as "a/b/c", splits into three or more parts and fails
            // the check with IllegalStateException.
            if (name.contains("/")) {
                val parts = name.split("/")
                check(parts.size == 2)
                group = parts[0]
                id = parts[1]
            }

            this.settings.runActivity(group, id)
        }
    }

    /**
     * This returns early when the actor's trace presence already matches enabled. Enabling builds
     * a TraceShape in the container, 2 units thick and fully opaque, and stores it on the actor.
     */
    fun setShadowFor(actor: TraceableActor, enabled: Boolean) {
        if (actor.trace != null == enabled) {
            return
        }

        if (!enabled) {
            this.container.removeChild(checkNotNull(actor.trace))
            actor.trace = null
        } else {
            val trace = TraceShape(this.landscape.renderer, this.container)
            val scale = 255.0f
            // The colour is packed as 0xRRGGBB. Red is 0 * 255 = 0, green is 1.0 * 255 = 255
            // shifted left by 8, and blue is 0.2 * 255 = 51, giving 0x00FF33.
            val red = Math.min((0.0f * scale).toInt(), 255) shl 16
            val green = Math.min((scale * 1.0f).toInt(), 255) shl 8
            trace.setColor(Math.min((scale * 0.2f).toInt(), 255) or (red or green))
            trace.setAlpha(1.0f)
            trace.setThickness(2.0f)
            trace.setName(actor.getName() + "_trace")
            this.container.addChild(trace)
            actor.trace = trace
        }
    }

    /**
     * Unlike disposeActors, this leaves the actors in place for launchActors to start again. The
     * water field is reset here too.
     */
    private fun resetActors() {
        this.chickenFlock.reset()
        this.waterField.reset()
        for (actor in this.targets) {
            actor.reset()
        }
    }

    /**
     * The work is posted to the engine's thread controller rather than run in the Clock listener.
     * Turning the flag on rebuilds the actors without launching them, and turning it off launches
     * the existing ones.
     */
    fun onIgnoreActorsChange(ignoreActors: Boolean) {
        this.engine.threadController.post {
            if (ignoreActors) {
                disposeActors()
                createActors()
            } else {
                launchActors()
            }
        }
    }

    /**
     * This is posted like onIgnoreActorsChange, so the container and label are only touched from
     * the thread controller.
     */
    fun onShowCoordinatesTooltipChange(value: Boolean) {
        this.engine.threadController.post {
            updateInteractive()
        }
    }

    private fun debugSetup() {
    }

    companion object {
        var ignoreActors = false
        val grassStepSounds: Array<String> = NameUtil.sequence("village/step_grass_", 7, 1)
        val snowStepSounds: Array<String> = NameUtil.sequence("village/step_snow_", 4, 1)
        private val mudStepSounds: Array<String> = NameUtil.sequence("village/step_mud_", 3, 1)
        private val groundStepSounds: Array<String> = NameUtil.sequence("village/step_ground_", 2, 1)
        /**
         * This is compared against the Counts.now() gap in doAppear. With MpLogger.rd set, the
         * short value of 5000 makes the reset path easy to reach.
         */
        private val inactivityTimeout = if (MpLogger.rd) 5000L else 300000L
    }
}
