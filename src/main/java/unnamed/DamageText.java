package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Floating combat number that bobs up and down for a number of frames, then marks itself finished
 * so the owner can drop it.
 */
public final class DamageText
{
	public int x;
	public int y;
	public int offsetY;
	public int life;        // Thời gian tồn tại (số frame)
	public int amplitude;   // Biên độ dao động hiệu ứng
	public int kind;        // Loại hiển thị (1, 2, 3 chọn hình dùng để vẽ chữ)
	public String text;
	public boolean finished;
	public final BattleScreen owner;

	public DamageText(BattleScreen owner, String text, int x, int y, int extraLife, int kind)
	{
		this.owner = owner;
		this.offsetY = 0;
		this.life = 8;
		this.amplitude = 5;
		this.text = text;
		this.x = x;
		this.y = y;
		// Base life is 8 frames; extraLife lengthens the time before the bobbing starts.
		this.life += extraLife;
		this.finished = false;
		this.kind = kind;
	}

	public final void paint(Graphics g)
	{
		// Vẽ text dựa trên loại kết quả
		if (this.text.equals("未击中"))
		{
			g.drawImage(GameCanvas.getImage(36), this.x, this.y + this.offsetY, 20);
		}
		else if (this.kind == 1)
		{
			GameCanvas.drawDigits(g, GameCanvas.getImage(60), this.text, this.x, this.y + this.offsetY, 7, 0);
		}
		else if (this.kind == 2)
		{
			GameCanvas.drawDigits(g, GameCanvas.getImage(61), this.text, this.x, this.y + this.offsetY, 7, 0);
		}
		else if (this.kind == 3)
		{
			GameCanvas.drawDigits(g, GameCanvas.getImage(62), this.text, this.x, this.y + this.offsetY, 7, 0);
		}

		// Hiệu ứng nhấp nhô và giảm dần
		if (this.life > 0)
		{
			// Bobbing happens only in the last six frames, alternating above and below with
			// amplitude shrinking from 5 toward 1.
			if (this.life < 7)
			{
				if (this.life % 2 == 0)
				{
					this.offsetY = -this.amplitude;
				}
				else
				{
					this.offsetY = this.amplitude;
				}

				if (this.amplitude > 1)
				{
					this.amplitude--;
				}
			}
			this.life--;
		}
		else
		{
			// Set only once life has reached 0, one paint call after the final frame is drawn.
			this.finished = true;
		}
	}
}
