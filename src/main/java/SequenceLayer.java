/**
 * Builds an actor with 35 params that loops between two states. In state 1, seeing the hero and
 * being able to act builds frame data for the selected action and enters state 11. State 11
 * advances the slot's animation time until the animation is done, calls Actor.fireShot with the
 * pending data, then returns to state 1; resetState enters state 104 when the actor is disabled.
 */
public final class SequenceLayer extends Creature
{

	public static Actor create(int id, int layerIndex, int[] data)
	{
		SequenceLayer build = new SequenceLayer();
		build.setupFrom(id, data);
		build.params = new int[35];
		Actor.insertIntoLayer(build, layerIndex);
		return build;
	}

	public final void resetState()
	{
		if (isDisabled()) {
			health = 0;
			enterState(104);
		} else {
			resetBehavior();
			state = 1;
		}
        
	}

	final void update()
	{
		if (updated) {
			return;
		}
		updated = true;
		if (isDisabled()) {
			return;
		}
		advanceAnimations();
		switch(state) {
			case 11:
			if (!Actor.isAnimDone(this, slot))
			{
				super.animFrames[slot][4] += GameScreen.frameTime;
				return;
			}
			Actor.fireShot(pendingShot, super.animFrames[slot][5], false);
			state = 1;
			break;
			case 1:
			if (seesHero()) {
				if (canAct()) {
					pendingShot = Actor.buildFrameData(this, selectAction());
					if (pendingShot != null) {
						state = 11;
						return;
					}
				}
			}
		}
	}
}
