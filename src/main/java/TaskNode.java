/**
 * Builds a tree of pooled task nodes, each stepping through a small state machine (status 0 idle,
 * 1 ready, 2 active, 3 done) once per update call. update moves the node on by one stage, then
 * updates every child, and returns true only when the node and all its children are done.
 * dispatchAction starts the node's action on the game canvas, and updateWait then polls the canvas
 * while counting ticks. Nodes come from a fixed pool of 32 through obtain and go back through
 * release, which also returns the whole subtree. The static finished flag is cleared by obtain and
 * by every update that is not done.
 */
public final class TaskNode
        implements UiLayout {

    // 任务节点字段
    int index = 0;
    /**
     * Holds at most eight children, so each node takes at most eight addChild calls between
     * releases.
     */
    TaskNode[] children = new TaskNode[ 8 ];
    int[] data;
    int childCount = 0;                                  // 子节点数量
    int action;                               // 命令类型
    int readyType;                             // 就绪条件类型
    int targetX;
    int targetY;
    int targetZ;
    int phase;                                  // 阶段
    int tick;                                   // 计时 / tick
    int status;                                 // 0=idle,1=ready,2=active,3=done
    int[] args = new int[ 8 ];
    int argCount;
    int retries = 0;
    private static TaskNode[] pool = null;
    static int poolTop = 0;
    static boolean finished;
    static int counter;

    // ===== 构造 / 池化 =====

    private TaskNode() {
        childCount = 0;
        retries = 0;
    }

    private void clearData() {
        childCount = 0;
        argCount = 0;
        data = null;
    }

    final TaskNode firstLeaf() {
        TaskNode node = this;
        if( childCount <= 0 ) {
            return node;
        }
        // Follows the first child at each level down. For example, with root → A → B and B
        // childless, the result is B.
        TaskNode child = children[ 0 ];
        while( child.childCount > 0 ) {
            child = child.children[ 0 ];
        }
        return child;
    }

    // ===== 对象池管理 =====

    static void initPool() {
        if( pool == null ) {
            pool = new TaskNode[ 32 ];
            poolTop = -1 + pool.length;
            for( int i = 0; i < pool.length; i++ ) {
                pool[ i ] = new TaskNode();
            }
        }
    }

    static TaskNode obtain() {
        // The node keeps the status, action, targets and args it had when released; setAction is
        // what resets the state fields.
        TaskNode node = pool[ poolTop-- ];
        finished = false;
        return node;
    }

    final void release() {
        for( int i = 0; i < childCount; i++ ) {
            // Children go back to the pool before this node does, so a released subtree leaves no
            // node in use.
            children[ i ].release();
            children[ i ] = null;
        }
        clearData();
        pool[ ++poolTop ] = this;
    }

    // ===== 任务逻辑 =====

    final boolean allChildrenDone() {
        boolean allDone = true;
        for( int i = 0; i < childCount; i++ ) {
            if( children[ i ].status != 3 ) {
                allDone = false;
                break;
            }
        }
        return allDone;
    }

    final void addChild( TaskNode child ) {
        children[ childCount ] = child;
        childCount++;
    }

    final boolean update() {
        // allDone is read before the switch, so a node that reaches status 3 during this call
        // still reports not done until the next call.
        boolean allDone = status == 3;
        switch( status ) {
        case 0: // 初始化，转到等待条件
            updateIdle();
            break;
        case 1: // 就绪，执行命令
            dispatchAction();
            break;
        case 2: // 执行中，等待完成
            updateWait();
            break;
        case 3: // 已完成
            allDone = true;
            break;
        }

        // 更新所有子节点
        for( int i = 0; i < childCount; i++ ) {
            boolean childDone = children[ i ].update();
            // The non-short-circuit & lets every child update even after one reports not done.
            allDone = allDone & childDone;
        }

        if( !allDone ) {
            finished = false;
        }
        return allDone;
    }

    private void updateIdle() {
        switch( readyType ) {
        case 0: // 初始化 → 就绪
            // Any other readyType leaves the node idle, so it never dispatches until restart or
            // setAction changes it.
            status = 1;
            break;
        }
    }

    private void dispatchAction() {
        // Status is set to active before the canvas call. An action outside 0–13 still becomes
        // active with nothing started.
        status = 2;
        switch( action ) {
        case 0:
            GameCanvas.createNotice( this );
            break;
        case 1:
            GameCanvas.queueHit( this );
            break;
        case 2:
            GameCanvas.sortTurnsBySpeed( this );
            break;
        case 3:
            GameCanvas.openCommandPicker( this );
            break;
        case 4:
            GameCanvas.pickEnemyTarget( this );
            break;
        case 5:
            GameCanvas.queueRoundOrTurn( this );
            break;
        case 6:
            GameCanvas.startHpBars( this );
            break;
        case 7:
            GameCanvas.resetUnitStates( this );
            break;
        case 8:
            GameCanvas.prepareUnitTurn( this );
            break;
        case 9:
            GameCanvas.preparePower( this );
            break;
        case 10:
            GameCanvas.applyDamage( this );
            break;
        case 11:
            GameCanvas.loadBattleState( this );
            break;
        case 12:
            GameCanvas.resetWaitTimer();
            break;
        case 13:
            GameCanvas.startEffect();
            break;
        }
    }

    private void updateWait() {
        switch( action ) {
        case 0: // 标记完成
            status = 3;
            break;
        case 1: // 等待子任务完成
            switch( phase ) {
            case 0: // 第一阶段完成 → 启动第二阶段
                if( allChildrenDone() ) {
                    // Needs at least two children; restart skips the idle stage, and the child
                    // loop in update runs after this, so the second child dispatches in this same
                    // call.
                    children[ 1 ].restart();
                    phase = 1;
                }
                break;
            case 1: // 第二阶段完成 → 标记完成
                if( allChildrenDone() ) {
                    status = 3;
                }
                break;
            }
            break;
        case 2:
            GameCanvas.waitForScript( this );
            break;
        case 3:
            GameCanvas.waitForTarget( this );
            break;
        case 4:
            GameCanvas.markFallen( this );
            break;
        case 5:
            GameCanvas.stepRoundOrTurn( this );
            break;
        case 6:
            GameCanvas.slideHpBars( this );
            break;
        case 7:
            GameCanvas.waitForHpBars( this );
            break;
        case 9:
            GameCanvas.waitForCaption( this );
            break;
        case 10:
            GameCanvas.markFallen( this );
            break;
        case 11:
            GameCanvas.endBattle( this );
            break;
        case 12:
            GameCanvas.tickWaitTimer( this );
            break;
        case 13:
            GameCanvas.nextEffect( this );
            break;
        case 8:
            status = 3;
            break;
        }
        // Counts only calls made while the node was active at the start of update.
        tick++;
    }

    final void setTarget( int x, int y, int z, int firstArg, int count ) {
        targetX = x;
        targetY = y;
        targetZ = z;
        args[ 0 ] = firstArg;
        // Only args[0] is written, yet argCount can be larger. For example, setTarget(x, y, z, 5,
        // 1) then pushArg(7) gives args 5, 7 and argCount 2.
        argCount = count;
    }

    final void setAction( int action, int readyType ) {
        this.action = action;
        this.readyType = readyType;
        status = 0;
        retries = 0;
        tick = 0;
        phase = 0;
    }

    final void allocData() {
        // Gives 48 ints; release drops the array again.
        data = new int[ 0x30 ];
    }

    final void restart() {
        status = 1;
        tick = 0;
    }

    final void pushArg( int arg ) {
        args[ argCount ] = arg;
        argCount++;
    }
}
