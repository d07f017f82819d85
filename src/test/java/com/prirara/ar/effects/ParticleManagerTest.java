package com.prirara.ar.effects;

import static org.junit.Assert.assertEquals;

import com.badlogic.gdx.math.Vector3;

import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class ParticleManagerTest
{
	/**
	 * Renders the living particles into a list of copies of their positions.
	 */
	private static List<Vector3> living(ParticleManager particles)
	{
		final List<Vector3> list = new ArrayList<Vector3>();
		particles.listener = new ParticleManager.ParticleListener()
		{
			@Override
			public void RenderParticle(Vector3 pos, float scale)
			{
				list.add(pos.cpy());
			}
		};
		particles.render();
		return list;
	}

	@Test
	public void particlesAreMadeMovedKilledAndTheirSlotsReused() throws Exception
	{
		Field field = ParticleManager.class.getDeclaredField("m_Particles");
		field.setAccessible(true);
		ParticleManager particles = new ParticleManager();
		particles.setParticleLifetime(1, 1);
		particles.setParticleVelMax(100);
		particles.setParticleDamping(0.5f);
		particles.setGravity(new Vector3(0, -100, 0));

		// Rate 10 for 0.5 s: 5 particles, at the origin (radius 0), moving (4, 0, 0).
		int group = particles.createParticleGroup(10, 0);
		particles.generateParticles(new Vector3(), new Vector3(4, 0, 0), 0.5f, group);
		assertEquals(5, living(particles).size());

		// After 0.1 s: velocity (4, 0) plus gravity x 0.1^2 = (4, -1), moved by it, then halved.
		particles.update(0.1f);
		for(Vector3 pos : living(particles))
		{
			assertEquals(4, pos.x, 1e-4f);
			assertEquals(-1, pos.y, 1e-4f);
		}
		// Then (2, -0.5) plus gravity: (2, -1.5).
		particles.update(0.1f);
		assertEquals(4 + 2, living(particles).get(0).x, 1e-4f);
		assertEquals(-1 - 1.5f, living(particles).get(0).y, 1e-4f);

		// Past their lifetime they are dead; 3 new ones take the freed slots.
		particles.update(1);
		assertEquals(0, living(particles).size());
		particles.generateParticles(new Vector3(), new Vector3(), 0.3f, group);
		assertEquals(3, living(particles).size());
		assertEquals(5, ((List<?>) field.get(particles)).size());

		// A destroyed group is reused by the next one made.
		particles.destroyParticleGroup(group);
		assertEquals(group, particles.createParticleGroup());
		assertEquals(group + 1, particles.createParticleGroup());
	}
}
