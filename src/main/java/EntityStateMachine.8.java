public class EntityStateMachine extends BaseCanvas implements FrameTables 
{

    private final int gLeft  = 2;
    private final int gRight = 8;
    private final int gUp    = 6;
    private final int gDown  = 4;

    public static int stepX;
    public static int stepY;
    public static int dashX;
    public static int dashTimeB;
    public static int ATT;
    public static int ACT;

    public AnimatedActor[][] sparray;
    public AnimationSet animations;

    // Per-entity attribute table: [entity][attribute]
    public static int[][] npc = new int[15][18];

    public static boolean Sigon = true;
    public static int diff = 0;

    public void LevelUnits(int uno) 
    {

        if (Sigon) 
        {
            if (anyKeyPressed()) 
            {
                Sigon = false;
                for (int i = 0; i < 15; i++) 
                {
                    if (npc[i][10] != 0 && npc[i][4] != 3) 
                    {
                        npc[i][4] = 16;
                        npc[i][0] = diff == 0 ? 135 : 99;
                        sparray[1 + npc[i][16]][i].setAnimation(npc[i][0]);
                    }
                }
                
                if (diff == 0) 
                {
                    animations.banner.setAnimation(1);
                } 
                else 
                {
                    animations.banner.setAnimation(3);
                }
            }
        } 
        else 
        {

            switch (npc[uno][4]) 
            {

            case 0:
            {

                int mn = -1;
                if (isKeyDown(gLeft)) 
                {
                    npc[uno][3] = 0;
                    npc[uno][4] = 1;

                    if (npc[uno][0] == animationFor(uno, diff == 0 ? 0 : 0)) 
                    {
                        mn = 5;
                    }
                    npc[uno][5] += -stepX;
                    
                } 
                else if (isKeyDown(gRight)) 
                {
                    npc[uno][3] = 1;
                    npc[uno][4] = 1;

                    if (npc[uno][0] == animationFor(uno, diff == 0 ? 0 : 0)) 
                    {
                        mn = 5;
                    }

                    npc[uno][5] += stepX;
                }
                 else if (isKeyDown(gUp)) 
                {
                    npc[uno][3] = 2;
                    npc[uno][4] = 1;

                    if (npc[uno][0] == animationFor(uno, diff == 0 ? 0 : 0)) 
                    {
                        mn = 5;
                    }

                    npc[uno][6] += -stepY; 
                    
                }
                 else if (isKeyDown(gDown)) 
                 {
                    npc[uno][3] = 3;
                    npc[uno][4] = 1;

                    if (npc[uno][0] == animationFor(uno, diff == 0 ? 0 : 0)) 
                    {
                        mn = 5;
                    }
                    npc[uno][6] += stepY;  
                    
                } 
                else 
                {

                    if (npc[uno][12] == 1) 
                    {
                        // Slow the entity down every tenth tick
                        if (npc[uno][13] % 10 == 0) 
                        {
                            if (npc[uno][9] != -1 && npc[uno][5] == 0 && npc[uno][6] == 0) 
                            {
                                npc[uno][3] = npc[uno][9];
                                dir(uno, ATT, ACT, npc[uno][12]);
                            }
                            byte mx = (byte) npc[uno][5];
                            byte my = (byte) npc[uno][6];

                            if (my != 0) 
                            {
                                if (my < 0) 
                                {
                                    my++;
                                }
                                else {
                                    my--;
                                }
                            }

                            if (mx != 0) 
                            {
                                if (mx < 0) 
                                {
                                    mx += stepX;
                                }
                                else 
                                if (mx > 0) 
                                {
                                    mx -= stepX;
                                }
                            }

                            if (my != 0) 
                            {
                                npc[uno][6] = my;
                            }

                            if (mx != 0) 
                            {
                                npc[uno][5] = mx;
                            }

                            npc[uno][13]++;
                        } 
                        else 
                        {

                            npc[uno][13]++;
                            if (npc[uno][9] != -1 && npc[uno][5] == 0 && npc[uno][6] == 0) 
                            {
                                npc[uno][3] = npc[uno][9];
                                dir(uno, ATT, ACT, npc[uno][12]);
                            }
                        }
                    } 
                    else 
                    {
                        if (npc[uno][13] % 5 == 0) 
                        {
                            if (npc[uno][12] == 2) 
                            {
                                dir(uno, ATT, ACT, npc[uno][12]);
                            }
                            if (npc[uno][6] != 0) 
                            {
                                npc[uno][6] = npc[uno][6] < 0 ? npc[uno][6] += 1
                                        : (npc[uno][6] -= 1);
                            }
                            
                            if (npc[uno][5] != 0) 
                            {
                                if (npc[uno][5] < 0) 
                                {
                                    npc[uno][5] += stepX;
                                } 
                                else if (npc[uno][5] > 0) 
                                {
                                    npc[uno][5] -= stepX;
                                }
                            }

                            npc[uno][13]++;
                        } 
                        else 
                        {
                            npc[uno][13]++;
                        }
                    }

                    if (npc[uno][5] == 0 && npc[uno][6] == 0) 
                    {
                        if (diff == 0) 
                        {
                        	
                            if (npc[uno][0] == animationFor(uno, 5)) 
                            {
                                mn = 0;
                            } 
                            else
                            if (npc[uno][0] == animationFor(uno, 55)) 
                            {
                                mn = 95;
                            } 
                            else 
                            if (npc[uno][0] == animationFor(uno, 65)) 
                            {
                                mn = 105;
                            } else 
                            if (npc[uno][0] == animationFor(uno, 60)) 
                                {
                                mn = 100;
                            } else 
                            if (npc[uno][0] == animationFor(uno, 80)) 
                                {
                                mn = 120;
                            } else 
                            if (npc[uno][0] == animationFor(uno, 75)) 
                            {
                                mn = 115;
                            } 
                            else 
                            if (npc[uno][0] == animationFor(uno, 95) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(95)) 
                            {
                                mn = 0;
                            } 
                            else 
                            if (npc[uno][0] == animationFor(uno, 105) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(105)) 
                            {
                                mn = 0;
                            } 
                            else if (npc[uno][0] == animationFor(uno, 100) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(100)) 
                            {
                                mn = 0;
                            } 
                            else if (npc[uno][0] == animationFor(uno, 120) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(120)) 
                            {
                                mn = 0;
                            } 
                            
                            else if (npc[uno][0] == animationFor(uno, 115) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(115)) 
                            {
                                mn = 0;
                            } else if (npc[uno][0] == animationFor(uno, 70)) 
                            {

                                mn = 110;
                            } else if (npc[uno][0] == animationFor(uno, 110) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(110)) 
                            {
                                mn = 0;
                            } else if (npc[uno][0] == animationFor(uno, 85)) 
                            {
                                mn = 125;
                            } else if (npc[uno][0] == animationFor(uno, 125) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(125)) 
                            {
                                mn = 0;
                            } else if (npc[uno][0] == animationFor(uno, 90)) 
                            {
                                mn = 130;
                            } else if (npc[uno][0] == animationFor(uno, 130) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(130)) 
                            {
                                mn = 0;
                            } else if (npc[uno][0] == 154 || npc[uno][0] == 155
                                    || npc[uno][0] == 153 || npc[uno][0] == 152
                                    || npc[uno][0] == 150 || npc[uno][0] == 149
                                    || npc[uno][0] == 148 || npc[uno][0] == 151
                                    || npc[uno][0] == 142 || npc[uno][0] == 145
                                    || npc[uno][0] == 146 || npc[uno][0] == 147
                                    || npc[uno][0] == 143 || npc[uno][0] == 144) 
                            {
                                mn = 95;
                            } else if (npc[uno][0] == 168 || npc[uno][0] == 169
                                    || npc[uno][0] == 167 || npc[uno][0] == 166
                                    || npc[uno][0] == 162 || npc[uno][0] == 163
                                    || npc[uno][0] == 164 || npc[uno][0] == 165
                                    || npc[uno][0] == 156 || npc[uno][0] == 159
                                    || npc[uno][0] == 160 || npc[uno][0] == 161
                                    || npc[uno][0] == 157 || npc[uno][0] == 158) 
                            {
                                mn = 125;
                            } else if (npc[uno][0] == 182 || npc[uno][0] == 183
                                    || npc[uno][0] == 180 || npc[uno][0] == 181
                                    || npc[uno][0] == 178 || npc[uno][0] == 177
                                    || npc[uno][0] == 176 || npc[uno][0] == 179
                                    || npc[uno][0] == 170 || npc[uno][0] == 173
                                    || npc[uno][0] == 174 || npc[uno][0] == 175
                                    || npc[uno][0] == 171 || npc[uno][0] == 172) 
                            {
                                mn = 110;
                            } else if (npc[uno][0] == 196 || npc[uno][0] == 197
                                    || npc[uno][0] == 195 || npc[uno][0] == 194
                                    || npc[uno][0] == 190 || npc[uno][0] == 191
                                    || npc[uno][0] == 192 || npc[uno][0] == 193
                                    || npc[uno][0] == 184 || npc[uno][0] == 187
                                    || npc[uno][0] == 188 || npc[uno][0] == 186
                                    || npc[uno][0] == 185 || npc[uno][0] == 189) 
                            {
                                mn = 130;
                            }

                        } else {
                        	
                            if (npc[uno][0] == animationFor(uno, 5)) 
                            {
                                mn = 0;
                            } 
                            else if (npc[uno][0] == animationFor(uno, 231)) 
                            {
                                mn = 226;
                            } else if (npc[uno][0] == animationFor(uno, 226) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.altDuration(226)) 
                            {
                                mn = 0;
                            } else 
                            if (npc[uno][0] == animationFor(uno, 261)) 
                            {
                                mn = 256;
                            } else if (npc[uno][0] == animationFor(uno, 256) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.altDuration(256)) 
                            {
                                mn = 0;
                            } else if (npc[uno][0] == animationFor(uno, 251)) 
                            {
                                mn = 246;
                            } else if (npc[uno][0] == animationFor(uno, 246) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.altDuration(246)) 
                            {
                                mn = 0;
                            } else if (npc[uno][0] == animationFor(uno, 241)) 
                            {
                                mn = 236;
                            } else if (npc[uno][0] == animationFor(uno, 236) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.altDuration(236)) 
                            {
                                mn = 0;
                            }
                        }

                        npc[uno][3] = -1;
                        
                    } 
                    else if (diff == 0) 
                    {
                        if (npc[uno][0] == animationFor(uno, 55)) 
                        {
                            mn = 95;
                        } else if (npc[uno][0] == animationFor(uno, 80)) 
                        {
                            mn = 120;
                        } else if (npc[uno][0] == animationFor(uno, 120) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(120)) 
                        {
                            mn = 5;
                        } else if (npc[uno][0] == animationFor(uno, 75)) 
                        {
                            mn = 115;
                        } else if (npc[uno][0] == animationFor(uno, 115) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(115)) 
                        {
                            mn = 5;
                        } else if (npc[uno][0] == animationFor(uno, 65)) 
                        {
                            mn = 105;
                        } else if (npc[uno][0] == animationFor(uno, 105) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(105)) 
                        {
                            mn = 5;
                        } else if (npc[uno][0] == animationFor(uno, 60)) 
                        {
                            mn = 100;
                        } else if (npc[uno][0] == animationFor(uno, 100) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(100)) 
                        {
                            mn = 5;
                        } else if (npc[uno][0] == animationFor(uno, 95) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(95)) 
                        {
                            mn = 5;
                        } else if (npc[uno][0] == animationFor(uno, 70)) 
                        {
                            mn = 110;
                        } else if (npc[uno][0] == animationFor(uno, 110) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(110)) 
                        {
                            mn = 5;
                        } else if (npc[uno][0] == animationFor(uno, 85)) 
                        {
                            mn = 125;
                        } else if (npc[uno][0] == animationFor(uno, 125) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(125)) 
                        {
                            mn = 5;
                        } else if (npc[uno][0] == animationFor(uno, 90)) 
                        {
                            mn = 130;
                        } else if (npc[uno][0] == animationFor(uno, 130) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(130)) 
                        {
                            mn = 5;
                        } else if (npc[uno][0] == 154 || npc[uno][0] == 155
                                || npc[uno][0] == 153 || npc[uno][0] == 152
                                || npc[uno][0] == 150 || npc[uno][0] == 149
                                || npc[uno][0] == 148 || npc[uno][0] == 151
                                || npc[uno][0] == 142 || npc[uno][0] == 145
                                || npc[uno][0] == 146 || npc[uno][0] == 147
                                || npc[uno][0] == 143 || npc[uno][0] == 144) 
                        {
                            mn = 95;
                        } else if (npc[uno][0] == 168 || npc[uno][0] == 169
                                || npc[uno][0] == 167 || npc[uno][0] == 166
                                || npc[uno][0] == 162 || npc[uno][0] == 163
                                || npc[uno][0] == 164 || npc[uno][0] == 165
                                || npc[uno][0] == 156 || npc[uno][0] == 159
                                || npc[uno][0] == 160 || npc[uno][0] == 161
                                || npc[uno][0] == 157 || npc[uno][0] == 158) 
                        {
                            mn = 125;
                        } else if (npc[uno][0] == 182 || npc[uno][0] == 183
                                || npc[uno][0] == 180 || npc[uno][0] == 181
                                || npc[uno][0] == 178 || npc[uno][0] == 177
                                || npc[uno][0] == 176 || npc[uno][0] == 179
                                || npc[uno][0] == 170 || npc[uno][0] == 173
                                || npc[uno][0] == 174 || npc[uno][0] == 175
                                || npc[uno][0] == 171 || npc[uno][0] == 172) 
                        {
                            mn = 110;
                        } else if (npc[uno][0] == 196 || npc[uno][0] == 197
                                || npc[uno][0] == 195 || npc[uno][0] == 194
                                || npc[uno][0] == 190 || npc[uno][0] == 191
                                || npc[uno][0] == 192 || npc[uno][0] == 193
                                || npc[uno][0] == 184 || npc[uno][0] == 187
                                || npc[uno][0] == 188 || npc[uno][0] == 186
                                || npc[uno][0] == 185 || npc[uno][0] == 189) 
                        {
                            mn = 130;
                        }
                    }
                }

                switch(npc[uno][3]) 
                {
                case 0:
                case 1: 
                {
                    npc[uno][9] = npc[uno][3];
                    npc[uno][11] = diff == 1 ? decayS(npc[uno][1], npc[uno][2], dashX) : 0;
                }; break;
                
                case 2: 
                case 3:
                {
                    npc[uno][9] = npc[uno][3];
                    npc[uno][11] = diff == 1 ? decayS(npc[uno][1], npc[uno][2], dashTimeB) : 0;
                }; break;
                }
                if (npc[uno][0] == animationFor(uno, diff == 0 ? 273 : 151) && sparray[1 + npc[uno][16]][uno].getAnimationTime() > (diff == 0 ? animations.duration(273) : animations.altDuration(151))) 
                {
                    mn = 0;
                }
                if (mn != -1) 
                {
                    npc[uno][0] = animationFor(uno, mn);
                    sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                    mn = -1;
                }

            }; break;
                    
            case 1:
            {

                if(npc[uno][3] != -1)
                    npc[uno][9] = npc[uno][3];

                int MD = npc[uno][3];

                if (isKeyDown(gLeft)) 
                {
                    MD = 0;
                } 
                else
                 if (isKeyDown(gRight)) 
                {
                    MD = 1;
                } 
                else
                 if (isKeyDown(gUp)) 
                {
                    MD = 2;
                } 
                else 
                 if (isKeyDown(gDown)) 
                {
                    MD = 3;
                }
                else
                {
                   npc[uno][4] = 0;
                }

                
                if (MD != npc[uno][3]) 
                {
                    npc[uno][3] = MD;

                    switch (MD) 
                    {

                    case 0: 
                    {

                        if (npc[uno][0] != animationFor(uno, diff == 0 ? 5 : 5)) 
                        {
                            npc[uno][6] = 0;
                        }

                        npc[uno][4] = 1;
                        npc[uno][0] = animationFor(uno, diff == 0 ? 5 : 5);
                        npc[uno][5] += -stepX;
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        npc[uno][11] = diff == 1 ? decayS(npc[uno][1], npc[uno][2], dashX) : 0;
                    }

                    ; break;
                    
                    case 1: 
                    {

                        if (npc[uno][0] != animationFor(uno, diff == 0 ? 5 : 5)) 
                        {
                            npc[uno][6] = 0;
                        }
                       
                        if (npc[uno][0] == animationFor(uno, 55)) 
                        {
                            npc[uno][0] = animationFor(uno, 55);
                        } else if (npc[uno][0] == animationFor(uno, diff == 0 ? 5 : 5)) 
                        {
                            npc[uno][0] = animationFor(uno, diff == 0 ? 5 : 5);
                        }

                        npc[uno][5] += stepX;
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        npc[uno][11] = diff == 1 ? decayS(npc[uno][1], npc[uno][2], dashX) : 0;
                    }
                    ; break;

                    case 2: 
                    {
                    	
                        if (npc[uno][0] != animationFor(uno, diff == 0 ? 5 : 5)) 
                        {
                            npc[uno][5] = 0;
                        }

                        npc[uno][4] = 1;
                        if (npc[uno][0] == animationFor(uno, diff == 0 ? 5 : 5)) 
                        {
                            npc[uno][0] = animationFor(uno, diff == 0 ? 5 : 5);
                        }
                        npc[uno][6] += -stepY; 
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        npc[uno][11] = diff == 1 ? decayS(npc[uno][1], npc[uno][2], dashTimeB) : 0;
                    }
                    ; break;

                    case 3: 
                    {
                        if (npc[uno][0] != animationFor(uno, diff == 0 ? 5 : 5)) 
                        {
                            npc[uno][5] = 0;
                        }

                        if (npc[uno][0] == animationFor(uno, diff == 0 ? 5 : 5)) 
                        {
                            npc[uno][0] = animationFor(uno, diff == 0 ? 5 : 5);
                        }

                        npc[uno][4] = 1;
                        npc[uno][0] = animationFor(uno, diff == 0 ? 5 : 5);
                        npc[uno][6] += stepY;  
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        npc[uno][11] = diff == 1 ? decayS(npc[uno][1], npc[uno][2], dashTimeB) : 0;
                    }
                    ; break;
                    }
                } 
                else 
                {
                    dir(uno, ATT, ACT, npc[uno][12]);
                }

                if (diff == 0) 
                {
                    if (npc[uno][0] == animationFor(uno, 55)
                            || (npc[uno][0] >= animationFor(uno, 142) && npc[uno][0] <= animationFor(uno, 155))) 
                    {

                        if (npc[uno][3] == 0
                                && (npc[uno][5] >= -2 || npc[uno][3] != 0)) 
                        {
                            break;
                        }
                        npc[uno][0] = animationFor(uno, 95);
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);

                    } 
                    else if (npc[uno][0] == animationFor(uno, 65)) 
                    {

                        if (npc[uno][3] == 0
                                && (npc[uno][5] >= -2 || npc[uno][3] != 0)) 
                        {
                            break;
                        }
                        npc[uno][0] = animationFor(uno, 105);
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);

                    } 
                    else if (npc[uno][0] == animationFor(uno, 105) && 
                            sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(105)) 
                    {
                        npc[uno][0] = animationFor(uno, 5);
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                    } 
                    else if (npc[uno][0] == animationFor(uno, 60)) 
                    {

                        if (npc[uno][3] == 0 && (npc[uno][5] >= -2 || npc[uno][3] != 0)) 
                        {
                            break;
                        }
                        npc[uno][0] = animationFor(uno, 100);
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);

                    } 
                    else if (npc[uno][0] == animationFor(uno, 100) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(100)) 
                    {
                        npc[uno][0] = animationFor(uno, 5);
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                    } 
                    else if (npc[uno][0] == animationFor(uno, 80)) 
                    {

                        if (npc[uno][3] == 1 && (npc[uno][5] <= 2 || npc[uno][3] != 1)) 
                        {
                            break;
                        }
                        npc[uno][0] = animationFor(uno, 120);
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);

                    } 
                    else if (npc[uno][0] == animationFor(uno, 120) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(120)) 
                    {
                        npc[uno][0] = animationFor(uno, 5);
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);

                    } else if (npc[uno][0] == animationFor(uno, 75)) 
                    {

                        if (npc[uno][3] == 1 && (npc[uno][5] <= 2 || npc[uno][3] != 1)) 
                        {
                            break;
                        }
                        npc[uno][0] = animationFor(uno, 115);
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);

                    } 
                    else if (npc[uno][0] == animationFor(uno, 115) && sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(115)) 
                    {
                        npc[uno][0] = animationFor(uno, 5);
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                    } 
                    else if (npc[uno][0] >= 198 && npc[uno][0] <= 297) 
                    {
                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= 400) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }
                    } 
                    else if (npc[uno][0] == animationFor(uno, 85)
                            || (npc[uno][0] >= animationFor(uno, 156) && npc[uno][0] <= animationFor(uno,
                                    169))) 
                    {

                        if (npc[uno][3] != 2) 
                        {
                            npc[uno][0] = animationFor(uno, 125);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);

                        }
                    } 
                    else if (npc[uno][0] == animationFor(uno, 90)
                            || (npc[uno][0] >= animationFor(uno, 184) && npc[uno][0] <= animationFor(uno,
                                    197))) 
                    {
                        if (npc[uno][3] != 3) 
                        {

                            npc[uno][0] = animationFor(uno, 130);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }
                    } 
                    else if (npc[uno][0] == animationFor(uno, 70)
                            || (npc[uno][0] >= animationFor(uno, 170) && npc[uno][0] <= animationFor(uno,
                                    183))) 
                    {

                        if (npc[uno][3] == 1
                                && (npc[uno][5] <= 2 || npc[uno][3] != 1)) 
                        {
                            break;
                        }
                        npc[uno][0] = animationFor(uno, 110);
                        sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);

                    } 
                    else if (npc[uno][0] == animationFor(uno, 303)
                            || npc[uno][0] == animationFor(uno, 313)) 
                    {
                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(npc[uno][0])) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }

                    } 
                    else if (npc[uno][0] == animationFor(uno, 110)) 
                    {
                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(npc[uno][0])) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }
                    } 
                    else if (npc[uno][0] == animationFor(uno, 95)) 
                    {
                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(npc[uno][0])) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }
                    } 
                    else 
                    if (npc[uno][0] == animationFor(uno, 125)) 
                    {
                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(npc[uno][0])) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }
                    } 
                    else if (npc[uno][0] == animationFor(uno, 130)) 
                    {
                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(npc[uno][0])) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }
                    }
                } 
                else {

                    if (npc[uno][0] >= 126 && npc[uno][0] <= 225) 
                    {

                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= 400) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }

                    } 
                    else 
                    if (npc[uno][0] == animationFor(uno, 271)
                            || npc[uno][0] == animationFor(uno, 281)) 
                    {

                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(npc[uno][0])) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }

                    } 
                    else if (npc[uno][0] == animationFor(uno, 231)) 
                    {

                        if (npc[uno][3] != 0) 
                        {
                            npc[uno][0] = animationFor(uno, 226);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }
                    } 
                    else if (npc[uno][0] == animationFor(uno, 226)) 
                    {
                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(npc[uno][0])) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }

                    } else if (npc[uno][0] == animationFor(uno, 261)) 
                    {
                        if (npc[uno][3] != 3) 
                        {
                            npc[uno][0] = animationFor(uno, 256);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }
                    } 
                    else if (npc[uno][0] == animationFor(uno, 256)) 
                    {
                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(npc[uno][0])) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }

                    } else if (npc[uno][0] == animationFor(uno, 251)) 
                    {
                        if (npc[uno][3] != 1) 
                        {
                            npc[uno][0] = animationFor(uno, 246);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }
                    } else if (npc[uno][0] == animationFor(uno, 246)) 
                    {
                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(npc[uno][0])) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }

                    } 
                    else if (npc[uno][0] == animationFor(uno, 241)) 
                    {
                        if (npc[uno][3] != 2) 
                        {
                            npc[uno][0] = animationFor(uno, 236);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }
                    } 
                    else if (npc[uno][0] == animationFor(uno, 236)) 
                    {
                        if (sparray[1 + npc[uno][16]][uno].getAnimationTime() >= animations.duration(npc[uno][0])) 
                        {
                            npc[uno][0] = animationFor(uno, 5);
                            sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
                        }
                    }

                }

            }; break;

            case 8:

            int cx = (convert(npc[uno][0], diff));

            if (isKeyDown(gLeft) && (cx == 1 || cx == 0)) 
            {
                npc[uno][3] = 0;
                npc[uno][4] = 1;
                npc[uno][0] = animationFor(uno, diff == 0 ? 5 : 5);
                npc[uno][5] += -stepX;
                sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
            } 
            else if (isKeyDown(gRight) && (cx == 1 || cx == 0)) 
            {
            	
                npc[uno][3] = 1;
                npc[uno][4] = 1;
                npc[uno][0] = animationFor(uno, diff == 0 ? 5 : 5);
                npc[uno][5] += stepX;
                sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
            } 
            else if (isKeyDown(gUp) && (cx == 2 || cx == 3)) 
            {

                npc[uno][3] = 2;
                npc[uno][4] = 1;
                npc[uno][0] = animationFor(uno, diff == 0 ? 5 : 5);
                npc[uno][6] += -stepY; 
                sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
            } 
            else if (isKeyDown(gDown) && (cx == 2 || cx == 3)) 
            {

                npc[uno][3] = 3;
                npc[uno][4] = 1;
                npc[uno][0] = animationFor(uno, diff == 0 ? 5 : 5);
                npc[uno][6] += stepY;  
              
                sparray[1 + npc[uno][16]][uno].setAnimation(npc[uno][0]);
            }

            ; break;

            case 18:
            if (isKeyDown(gLeft) && npc[uno][3] != 1) 
            {

                npc[uno][3] = 0;
                npc[uno][5] += -stepX;

            } 
            else if (isKeyDown(gRight) && npc[uno][3] != 0) 
            {

            	
                npc[uno][3] = 1;
                npc[uno][5] += stepX;
            } 
            else if (isKeyDown(gUp) && npc[uno][3] != 3) 
            {
                npc[uno][3] = 2;

                npc[uno][6] += -stepY; 

            } 
            else if (isKeyDown(gDown) && npc[uno][3] != 2) 
            {

                npc[uno][3] = 3;
                npc[uno][6] += stepY;  
            }
            ; break;
            }
        }
    }
}
