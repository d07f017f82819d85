/*
 * Keeps a pool of point particles that are spawned around a position, moved on every update and
 * handed to a listener for drawing. generateParticles takes timing and spawn radius from a
 * ParticleGroup, and lifetime, scale and motion settings from the manager. update ages and moves
 * the particles, and render passes the living ones to the listener. Dead particles and destroyed
 * groups stay in their lists and are reused in place, found through first-free pointers, so list
 * indices stay valid as ids.
 */
package com.prirara.ar.effects;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector3;

import java.util.ArrayList;

public class ParticleManager {

	
	/**
	 * Spawn settings for one emitter. m_GenTimer carries the time not yet turned into a whole
	 * particle from one generateParticles call to the next, and m_GenRateInv is the seconds per
	 * particle that each emitted particle takes off it.
	 */
	private class ParticleGroup {
		float m_GenRate;				// particle generation rate
		float m_GenRateInv;			// particle generation rate inverted
		float m_GenTimer;				// particle generation timer
		float m_GenRadius;			// particle generation radius
		boolean m_Living;				// is group alive

		ParticleGroup() {
			m_GenRate = 1.0f;
			m_GenRateInv = 1.0f;
			m_GenTimer = 0.0f;
			m_GenRadius = 0.0f;
			m_Living = true;
		}

		ParticleGroup(float genRate, float genRadius) {
			m_GenRate = genRate;
			m_GenRateInv = 1.0f / genRate;
			m_GenTimer = 0.0f;
			m_GenRadius = genRadius;
			m_Living = true;
		}

		void init(float genRate, float genRadius) {
			m_GenRate = genRate;
			m_GenRateInv = 1.0f / genRate;
			m_GenTimer = 0.0f;
			m_GenRadius = genRadius;
			m_Living = true;
		}
	}

	/**
	 * A pooled particle. When m_Living is false its slot may be reused, and init revives it in
	 * place instead of allocating a new one.
	 */
	private class Particle {
		Vector3 m_Pos = new Vector3();		// particle pos
		Vector3 m_Vel = new Vector3();		// particle velocity
		float m_Lifetime = 0.0f;		    // particle lifetime
		float m_Scale = 1.0f;				// particle scale
		boolean m_Living = true;				// is particle alive

		Particle(Vector3 pos, Vector3 vel, float lifetime, float scale) {
			m_Pos.set(pos);
			m_Vel.set(vel);
			m_Lifetime = lifetime;
			m_Scale = scale;
		}

		void init(Vector3 pos, Vector3 vel, float lifetime, float scale) {
			m_Pos.set(pos);
			m_Vel.set(vel);
			m_Lifetime = lifetime;
			m_Scale = scale;
			m_Living = true;
		}
	}

	/**
	 * render calls this once per living particle, and pos is the particle's own position vector,
	 * so a listener that changes it moves the particle.
	 */
	public static interface ParticleListener {
		void RenderParticle(Vector3 pos, float scale);
	}
	
	public ParticleListener listener;
	
	private ArrayList<ParticleGroup> m_ParticleGroups = new ArrayList<ParticleGroup>();	// particle groups
	/**
	 * Lowest index of a destroyed group, or -1 when none is free. It is kept the same way as
	 * m_FirstFreeParticle.
	 */
	private int m_FirstFreeParticleGroup;								// first free particle group
	private int m_CurrParticleGroup;									// current particle group
	private float m_ParticleLifetimeMin;								// particle lifetime min
	private float m_ParticleLifetimeMax;								// particle lifetime max
	private float m_ParticleScale;										// particle scale
	private float m_ParticleVelScale;									// particle velocity scale
	private float m_ParticleVelMax;									// particle velocity max
	private float m_ParticleDampingCoeff;								// particle damping coefficient
	private Vector3 m_Gravity;										// gravity vector
	private ArrayList<Particle> m_Particles = new ArrayList<Particle>(); 		// particles
	/**
	 * Lowest index of a dead particle, or -1 when none is dead. No dead slot lies below it, which
	 * is why createParticle only scans forward.
	 */
	private int m_FirstFreeParticle;									// first free particle
	
	

	public ParticleManager()
	{
		// Group 0 is the default group: the setters without gid, createParticleGroup() and
		// particleGroupEnd all refer to it.
		m_ParticleGroups.add(new ParticleGroup());
		
		m_FirstFreeParticle = -1;
		m_FirstFreeParticleGroup = -1;
		m_CurrParticleGroup = 0;

		m_ParticleLifetimeMin = 1.0f;
		m_ParticleLifetimeMax = 1.0f;
		m_ParticleScale = 1.0f;
		m_ParticleVelScale = 1.0f;
		m_ParticleVelMax = 1.0f;
		m_ParticleDampingCoeff = 0.0f;
		// While gravity is null, update skips the gravity step.
		m_Gravity = null;
	}

	public void setGenRate(float rate)		{ setGenRate(rate, 0);		}
	public void setGenRate(float rate, int gid)
	{
		ParticleGroup g = m_ParticleGroups.get(gid);
		g.m_GenRate = rate;
		g.m_GenRateInv = 1.0f/rate;
	}

	public void setGenRadius(float radius)	{ setGenRadius(radius, 0);	}
	public void setGenRadius(float radius, int gid)
	{
		ParticleGroup g = m_ParticleGroups.get(gid);
		g.m_GenRadius = radius;
	}

	public void setParticleLifetime(float pLifetimeMin, float pLifetimeMax) { m_ParticleLifetimeMin = pLifetimeMin; m_ParticleLifetimeMax = pLifetimeMax; }
	public void setParticleScale(float scale)							{ m_ParticleScale = scale;							}
	public void setParticleVelScale(float scale)						{ m_ParticleVelScale = scale;						}
	public void setParticleVelMax(float max)							{ m_ParticleVelMax = max;							}
	public void setParticleDamping(float damping)						{ m_ParticleDampingCoeff = damping;				 	}
	public void setGravity(Vector3 gravity)								{ m_Gravity = gravity;								}

	public void release()
	{
		m_Particles.clear();
		m_FirstFreeParticle = -1;

		m_ParticleGroups.clear();
		m_FirstFreeParticleGroup = -1;
	}

	public void update(float deltaTime)
	{
		for (int i=0; i<m_Particles.size(); i++)  
		{
			Particle p = m_Particles.get(i);

			if(p.m_Living) {
				// particle lifetime is over
				p.m_Lifetime -= deltaTime;
				// Lifetime is reduced before this check, so a particle with 0.5 left and a step of
				// 0.5 dies on this update without moving.
				if (p.m_Lifetime <= 0.0f) {
					p.m_Living = false;

					// Keeps the pointer on the lowest dead index: if 1 is free and 3 dies it stays
					// at 1, and if 3 is free and 1 dies it moves to 1.
					if(-1 == m_FirstFreeParticle || i < m_FirstFreeParticle) {
						m_FirstFreeParticle = i;
					}
				} else {
					//	apply gravity force
					if(null != m_Gravity) {
						// Gravity is scaled by the squared time step and added to the stored
						// velocity.
						p.m_Vel.add(m_Gravity.x * deltaTime * deltaTime,
								m_Gravity.y * deltaTime * deltaTime,
								m_Gravity.z * deltaTime * deltaTime);
					}

					//	restrict particle speed
					float vx = (Math.abs(p.m_Vel.x) > m_ParticleVelMax) ? Math.signum(p.m_Vel.x) * m_ParticleVelMax : p.m_Vel.x;
					float vy = (Math.abs(p.m_Vel.y) > m_ParticleVelMax) ? Math.signum(p.m_Vel.y) * m_ParticleVelMax : p.m_Vel.y;
					float vz = (Math.abs(p.m_Vel.z) > m_ParticleVelMax) ? Math.signum(p.m_Vel.z) * m_ParticleVelMax : p.m_Vel.z;

					// Each axis is clamped to plus or minus m_ParticleVelMax only for this move,
					// and the stored velocity keeps its unclamped value. The move is the clamped
					// velocity times m_ParticleVelScale on each update. Velocity is then scaled by
					// 1 minus damping, so a damping of 0.1 keeps 90% of it.
					p.m_Pos.add(vx * m_ParticleVelScale, vy * m_ParticleVelScale, vz * m_ParticleVelScale);

					//	apply damping coefficient
					p.m_Vel.scl(1.0f - m_ParticleDampingCoeff);
				}
			}
		}
	}

	/**
	 * The new group copies rate and radius from group 0, which therefore acts as the template.
	 */
	public int createParticleGroup() {
		ParticleGroup g = m_ParticleGroups.get(0);
		return createParticleGroup(g.m_GenRate, g.m_GenRadius);
	}
	
	public int createParticleGroup(float genRate, float genRadius) {
		int gid = -1;
		
		if (m_FirstFreeParticleGroup > -1) {
			gid = m_FirstFreeParticleGroup;
			m_ParticleGroups.get(gid).init(genRate, genRadius);

			// update pointer to first free particle group
			m_FirstFreeParticleGroup = -1;
			// Scans upward from the reused slot for the next destroyed group. Lower slots can't be
			// free, because the pointer already held the lowest one.
			for(int i = gid + 1; i < m_ParticleGroups.size(); i++) {
				ParticleGroup g = m_ParticleGroups.get(i);

				if(false == g.m_Living) {
					m_FirstFreeParticleGroup = i;
					break;
				}
			}
		} else {
			//	create new group
			m_ParticleGroups.add(new ParticleGroup(genRate, genRadius));
			gid = m_ParticleGroups.size() - 1;
		}

		return gid;
	}
	
	/**
	 * The group stays in the list, and createParticleGroup may hand out its id again. Particles
	 * already spawned are unaffected, since they hold no reference to a group.
	 */
	public void destroyParticleGroup(int gid) {
		ParticleGroup g = m_ParticleGroups.get(gid);

		g.m_Living = false;

		if(-1 == m_FirstFreeParticleGroup || gid < m_FirstFreeParticleGroup) {
			m_FirstFreeParticleGroup = gid;
		}
	}
	
	/**
	 * Selects the group that generateParticles without gid uses, until particleGroupEnd sets it
	 * back to 0.
	 */
	public void particleGroupBegin(int gid) {
		m_CurrParticleGroup = gid;
	}
	
	public void particleGroupEnd(int gid) {
		m_CurrParticleGroup = 0;
	}
	
	public void generateParticles(Vector3 pos, Vector3 disp, float delta) {
		generateParticles(pos, disp, delta, m_CurrParticleGroup);
	}
	
	public void generateParticles(Vector3 pos, Vector3 disp, float delta, int gid) {

		ParticleGroup g = m_ParticleGroups.get(gid);

		g.m_GenTimer += delta;
		// For example, at rate 10 a delta of 0.25 gives timer 0.25 and 2 particles, leaving 0.05.
		// The next delta of 0.25 makes the timer 0.30 and gives 3 particles.
		int pCount = MathUtils.floor(g.m_GenTimer * g.m_GenRate);

		if(0 != pCount) {
			g.m_GenTimer -= pCount * g.m_GenRateInv;

			Vector3 ptPos = new Vector3();
			for(int i = 0; i < pCount; i++) {
				// x and y lie in [-1,1], so offsets point all around pos in the XY plane, and z
				// is always 0.
				ptPos.x = MathUtils.random(-1.0f, 1.0f);
				ptPos.y = MathUtils.random(-1.0f, 1.0f);
				ptPos.z = 0.0f;
				ptPos.nor();
				// Normalising gives a direction and the random scale gives a distance up to
				// m_GenRadius, so points fall in a disc of that radius around pos.
				ptPos.scl(MathUtils.random(0.0f, g.m_GenRadius));

				ptPos.add(pos);

				// Each particle in the batch starts with disp as its velocity and takes the
				// current lifetime range and scale.
				createParticle(ptPos, disp, MathUtils.random(m_ParticleLifetimeMin, m_ParticleLifetimeMax), m_ParticleScale);
			}
		}
	}

	public void createParticle(Vector3 pos, Vector3 vel, float lifetime, float scale) {
		if(m_FirstFreeParticle > -1) {
			//	use particle which currently is free
			int pid = m_FirstFreeParticle;
			m_Particles.get(pid).init(pos, vel, lifetime, scale);

			//	update pointer to first free particle
			m_FirstFreeParticle = -1;

			// For example, if slots 1 and 3 are dead, slot 1 is reused and the scan from 2 sets
			// the pointer to 3.
			for(int i = pid + 1; i < m_Particles.size(); i++) {
				Particle p = m_Particles.get(i);
				if(false == p.m_Living) {
					m_FirstFreeParticle = i;
					break;
				}
			}
		} else {
			//	create new particle
			m_Particles.add(new Particle(pos, vel, lifetime, scale));
		}
	}

	//!	Render particle manager
	public void render() {
		
		if(null != listener) {
			for(int i = 0; i < m_Particles.size(); i++) {
				Particle p = m_Particles.get(i);
				
				if(p.m_Living) {
					listener.RenderParticle(p.m_Pos, p.m_Scale);
				}
			}	
		}
	}
	
	
}
